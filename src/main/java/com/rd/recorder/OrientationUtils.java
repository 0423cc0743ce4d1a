/*
 * Rounds a sensor angle to 0, 90, 180 or 270, moving off the previous result only once the angle
 * is at least 50 degrees away from it.
 */
package com.rd.recorder;

import android.view.OrientationEventListener;

class OrientationUtils {
    private static final int ORIENTATION_HYSTERESIS = 5;

    /**
     * 将传感器角度取整为0/90/180/270, 相对上次结果带滞后
     */
    static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Distance goes the short way around the circle: 350 against 0 gives 10, not 350.
            dist = Math.min(dist, 360 - dist);
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest right angle: 134 gives 179/90*90 = 90, and 315 gives 360 % 360
            // = 0. With a previous 90, a reading of 136 is only 46 away and keeps 90.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
