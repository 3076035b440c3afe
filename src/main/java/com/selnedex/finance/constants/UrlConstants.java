/*
 * Holds the endpoint that MainActivity queries for its update check.
 */
package com.selnedex.finance.constants;

public class UrlConstants {

    public static String UPDATE_URL = "http://portal.example/checkForUpdate.action";
}
