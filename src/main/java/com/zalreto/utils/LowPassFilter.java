/*
 * Smooths an angle in radians exponentially, taking the short way around the circle. Differences
 * beyond the threshold snap straight to the new value instead of being smoothed; the state starts
 * at 0.
 */
package com.zalreto.utils;

public class LowPassFilter {
    private static final float TWO_PI = (float) (2 * Math.PI);
    private float SmoothFactorCompass = 0.05f;  	// 0..1; bigger the factor, shorter the graph
    private float SmoothThresholdCompass = (float) Math.toRadians(80);  	// biggest difference to be smoothed, in radians as the headings are. Bigger will jump
    private float oldCompass;


    public float filter(final float a) {

        // A difference under pi means the shortest path does not cross the 0/2pi seam.
        if (Math.abs(a - oldCompass) < (float) Math.PI) {
            if (Math.abs(a - oldCompass) > SmoothThresholdCompass) {
                oldCompass = a;
            } else {
                oldCompass = oldCompass + SmoothFactorCompass * (a - oldCompass);
            }
        } else {
            // Across the seam the true distance is 2pi minus the raw difference.
            if (TWO_PI - Math.abs(a - oldCompass) > SmoothThresholdCompass) {
                oldCompass = a;
            } else {
                if (oldCompass > a) {
                    // Example: old 6.2 and new 0.1 are 0.183 apart across the seam, so the result
                    // is (6.2 + 0.05*0.183) mod 2pi, about 6.209.
                    oldCompass = (oldCompass + SmoothFactorCompass * ((a + TWO_PI - oldCompass) % TWO_PI) + TWO_PI) % TWO_PI;
                } else {
                    oldCompass = (oldCompass - SmoothFactorCompass * ((TWO_PI - a + oldCompass) % TWO_PI) + TWO_PI) % TWO_PI;
                }
            }
        }
        return oldCompass;
    }
}
