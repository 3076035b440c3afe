/*
 * Converts density-independent pixels to physical pixels for the current screen.
 */
package com.selnedex.finance.utils;

import android.content.Context;

/**
 * Description:屏幕单位换算工具类
 */
public class ScreenUnit {

    private ScreenUnit() {
    }

    /**
     * dp转px，按屏幕密度换算
     */
    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds a non-negative result to the nearest pixel: 10 dp
        // at density 1.5 gives 15.5, which becomes 15.
        return (int) (dp * density + 0.5f);
    }
}
