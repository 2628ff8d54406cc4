package photoeditor.fishlens.settings;

import android.content.SharedPreferences;
import android.os.Environment;

/**
 * Stored settings and the app's file locations.
 */
public class AppSettings {

    private static final String PICTURES =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

    /** Folder the saved images go to (and MyCreationActivity lists), with a trailing slash. */
    public static String saveDirectory = PICTURES + "/FisheyeCamera/";

    /** Fixed files written for sharing, outside saveDirectory. */
    public static String sharePngPath = PICTURES + "/share_image.png";
    public static String shareJpgPath = PICTURES + "/share_image.jpg";

    /** Set by SettingsHelper.init; nothing is stored before that. */
    static SharedPreferences preferences;

    public static void saveInt(int value, String key) {
        if (preferences != null)
            preferences.edit().putInt(key, value).apply();
    }
}
