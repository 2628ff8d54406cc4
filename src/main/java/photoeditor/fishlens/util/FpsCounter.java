package photoeditor.fishlens.util;

import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows frames per second in a TextView. The figure is averaged over a window that restarts every
 * `samples` ticks; the label is updated on every tick.
 */
public class FpsCounter {

    private final TextView view;
    private final String prefix;
    private final int samples;
    private long windowStart;
    private int frames;

    public FpsCounter(TextView view, String prefix, int samples) {
        this.view = view;
        this.prefix = prefix;
        this.samples = samples;
        windowStart = SystemClock.elapsedRealtimeNanos();
    }

    public void tick() {
        long now = SystemClock.elapsedRealtimeNanos();
        frames++;
        long elapsed = now - windowStart;
        float fps = elapsed > 0 ? frames * 1e9f / elapsed : 0;
        if (frames >= samples) {
            frames = 0;
            windowStart = now;
        }

        final String text = prefix + String.format(Locale.US, "%.1f", fps);
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }
}
