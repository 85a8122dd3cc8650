/*
 * Counts calls to check and, every 300 calls, logs the average calls per second since the previous
 * report through AppLog's verbose output.
 */
package com.jaltevia.sdk;

// Output FPS to logcat
class FPSMeasure {
    private long startT = -1;
    private int counter;
    private String desc;

    public FPSMeasure(String _desc) {
        desc = _desc;
    }

    public void check() {
        if (startT == -1) {
            startT = System.nanoTime();
        }

        counter++;

        // Example: 300 calls spread over 5000 ms gives 300*1000/5000 = 60.0, then the counter and
        // start time reset for the next window.
        if (counter >= 300) {
            long curT = System.nanoTime();
            long deltaT = (curT - startT) / 1000000;
            float fps = (counter * 1000) / ((float) deltaT);
            AppLog.v("FPSMeasure", desc + ": " + fps + " : " + deltaT);
            startT = curT;
            counter = 0;
        }
    }
}
