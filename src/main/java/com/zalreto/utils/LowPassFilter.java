package com.zalreto.utils;

public class LowPassFilter {
    private float SmoothFactorCompass = 0.05f;  	// 0..1; bigger the factor, shorter the graph
    private float SmoothThresholdCompass = (float) Math.toRadians(80);  	// biggest difference to be smoothed, in radians as the headings are. Bigger will jump
    private float oldCompass;


    public float filter(final float a) {

        if (Math.abs(a - oldCompass) < 3.1415927F) {
            if (Math.abs(a - oldCompass) > SmoothThresholdCompass) {
                oldCompass = a;
            } else {
                oldCompass = oldCompass + SmoothFactorCompass * (a - oldCompass);
            }
        } else {
            if (6.2831855F - Math.abs(a - oldCompass) > SmoothThresholdCompass) {
                oldCompass = a;
            } else {
                if (oldCompass > a) {
                    oldCompass = (oldCompass + SmoothFactorCompass * ((a + 6.2831855F - oldCompass) % 6.2831855F) + 6.2831855F) % 6.2831855F;
                } else {
                    oldCompass = (oldCompass - SmoothFactorCompass * ((6.2831855F - a + oldCompass) % 6.2831855F) + 6.2831855F) % 6.2831855F;
                }
            }
        }
        return oldCompass;
    }
}
