/*
 * Averages the milliseconds between start and tick over a set number of samples and logs the mean
 * at error level under the given tag.
 */
package photoeditor.fishlens.util;

import android.util.Log;

public class FrameTimer {


    int samplesPerReport;
    int remainingSamples;
    public double totalElapsed = 0;
    long startTime;
    String tag;

    public FrameTimer(String tag, int samplesPerReport) {
        this.tag = tag;
        this.remainingSamples = samplesPerReport;
        this.samplesPerReport = remainingSamples;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * With three samples of 10, 20 and 30 ms, the fourth tick logs 20 and resets the count. That
     * reporting tick adds no interval of its own.
     */
    public void tick() {
        if (remainingSamples > 0) {
            totalElapsed += System.currentTimeMillis() - startTime;
            remainingSamples--;
        } else {
            totalElapsed /= samplesPerReport;
            Log.e(tag, String.valueOf(totalElapsed));
            totalElapsed = 0;
            remainingSamples = samplesPerReport;
        }
    }
}
