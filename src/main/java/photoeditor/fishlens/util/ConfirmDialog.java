package photoeditor.fishlens.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import photoeditor.fishlens.R;

/** Yes / no dialogs. */
public class ConfirmDialog {

    /**
     * Shows a dialog with the given title, message and two buttons running the given listeners.
     */
    public static void show(Activity activity, int titleRes, int messageRes, int positiveRes, int negativeRes,
                            DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, positive)
                .setNegativeButton(negativeRes, negative)
                .show();
    }

    /**
     * The discard warning. "Yes" runs second; "don't ask again" runs first, then second; "no"
     * only closes the dialog.
     */
    public static void show(Activity activity, final Runnable first, final Runnable second) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.discard_title)
                .setMessage(R.string.discard_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        second.run();
                    }
                })
                .setNeutralButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        first.run();
                        second.run();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
