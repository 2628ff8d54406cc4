package photoeditor.fishlens.adview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Address of the "more apps" list. A setting: the system property fishlens.moreapps.url
     * points it elsewhere; the default is the stand-in server of stubs/moreapps on this machine.
     */
    public static String MAIN_URL = System.getProperty("fishlens.moreapps.url", "http://localhost:8089/apps");

    /**
     * Opens an app's store link in whatever app handles it.
     */
    public static void OpenPlayStore(Activity activity, String link) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
