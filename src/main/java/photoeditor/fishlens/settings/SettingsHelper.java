/*
 * Restores the stored settings into static fields and offers a dialog for choosing the preview
 * size from the sizes the open camera supports. init must run first. It hands the
 * SharedPreferences to AppSettings, whose saveInt does nothing until then. It also loads the share
 * background colour and the stored preview width and height. A choice in the dialog updates
 * previewWidth and previewHeight at once and stores both, but only CameraUtil.configureParameters
 * reads them, so the running preview keeps its size until the camera is configured again.
 */
package photoeditor.fishlens.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import photoeditor.fishlens.CameraActivity;
import photoeditor.fishlens.R;
import photoeditor.fishlens.Share.ShareImageActivity;

/**
 * Restores the stored settings and offers the camera settings dialog.
 */
public class SettingsHelper {

    /**
     * The file name and keys are shared by init and the dialog's save; the test reads the same
     * "settings" file directly.
     */
    private static final String PREFERENCES = "settings";
    private static final String PREVIEW_WIDTH = "preview width";
    private static final String PREVIEW_HEIGHT = "preview height";

    /** Preview size chosen in the dialog, 0 when none; CameraUtil.configureParameters applies it. */
    public static int previewWidth;
    public static int previewHeight;

    public void init(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        AppSettings.preferences = preferences;
        // The key is a literal here; with nothing stored the share background starts transparent.
        ShareImageActivity.backgroundColor = preferences.getInt("bcg color", Color.TRANSPARENT);
        previewWidth = preferences.getInt(PREVIEW_WIDTH, 0);
        previewHeight = preferences.getInt(PREVIEW_HEIGHT, 0);
    }

    /**
     * Lists the preview sizes the open camera supports, the current one checked. The choice is
     * stored and used the next time the camera starts.
     */
    public Dialog createSettingsDialog(Activity activity) {
        // With no camera parameters, sizes stays empty and checked stays -1, so the dialog shows
        // no items and none checked.
        final List<Camera.Size> sizes = new ArrayList<>();
        int checked = -1;
        if (CameraActivity.cameraParameters != null) {
            List<Camera.Size> supported = CameraActivity.cameraParameters.getSupportedPreviewSizes();
            if (supported != null)
                sizes.addAll(supported);
            Camera.Size current = CameraActivity.cameraParameters.getPreviewSize();
            // Camera.Size.equals compares width and height, so the separate object from
            // getPreviewSize still finds its list entry; a size not in the list gives -1.
            checked = current == null ? -1 : sizes.indexOf(current);
        }

        // Labels keep the order of sizes, so the clicked index maps straight back to a
        // Camera.Size.
        String[] labels = new String[sizes.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = sizes.get(i).width + "x" + sizes.get(i).height;

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // sizes is the final list captured when the dialog was built. For example,
                        // with 320x240 and 640x480 listed, clicking 0 stores 320 and 240.
                        previewWidth = sizes.get(which).width;
                        previewHeight = sizes.get(which).height;
                        // Nothing is applied to the open camera here; the stored values only
                        // matter when configureParameters runs on the next start.
                        AppSettings.saveInt(previewWidth, PREVIEW_WIDTH);
                        AppSettings.saveInt(previewHeight, PREVIEW_HEIGHT);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /** Chooses the camera the next startCamera opens. */
    public static void setFrontCamera(boolean front) {
        CameraActivity.frontCameraActive = front;
    }
}
