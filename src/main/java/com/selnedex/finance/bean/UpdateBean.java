/*
 * Gson target for the update-check JSON; vid is the integer version code.
 */
package com.selnedex.finance.bean;

public class UpdateBean {
    public String version;
    public String content;
    public String downloadUrl;
    public String vid;
}
