/*
 * Keeps a static exit flag that startExitDelay sets and a main-thread Handler clears after the
 * given delay, giving a window for a second back press.
 */
package photoeditor.fishlens.adview;

import android.os.Handler;

public class ExitStrategy {
    private static boolean isAbletoExit = false;
    private static Handler handler = new Handler();
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isAbletoExit = false;
        }
    };

    public static boolean canExit(){
        return isAbletoExit;
    }

    public static void shutDown(){
        isAbletoExit = false;
        handler.removeCallbacks(runnable);
    }

    public static void startExitDelay(long delay){
        isAbletoExit = true;
        // Removing the pending reset first restarts the window, so an earlier timer cannot end it
        // early.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delay);
    }
}
