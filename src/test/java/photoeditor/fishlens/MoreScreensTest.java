/*
 * Robolectric checks of two screens: the gallery of saved pictures and the list of other apps. The
 * gallery tests first write small PNGs into the public Pictures/FisheyeCamera folder. They then
 * drive the grid rows: opening one, refusing a delete and confirming one, reading each result from
 * the files and the adapter count. The more-apps tests point the static Utils.MAIN_URL at a local
 * MoreAppsServer stub, or at one already stopped, before building AdViewActivity, since the URL is
 * shared static state. They then wait for rows, icons and logs to arrive. A last test parses JSON
 * with Gson into ItemWeLoveAdapter to show its one-row offset.
 */
package photoeditor.fishlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import photoeditor.fishlens.adview.AdViewActivity;
import photoeditor.fishlens.adview.ExitStrategy;
import photoeditor.fishlens.adview.ItemWeLoveAdapter;
import photoeditor.fishlens.adview.Utils;
import photoeditor.fishlens.adview.WeLoveRespone;
import photoeditor.fishlens.stubs.MoreAppsServer;
import photoeditor.fishlens.util.ImageFileUtil;

/** My creations and More apps. */
public class MoreScreensTest extends AppTestBase {

    /**
     * The folder that MyCreationActivity lists; the empty-folder test expects it to be a directory
     * once the activity has started.
     */
    private static File creations() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FisheyeCamera");
    }

    @Test
    public void myCreationsListsTheImagesOpensOneAndDeletesOnlyAfterYes() {
        File folder = creations();
        // Two images, so that a refused delete (count stays 2) and a confirmed one (count drops to
        // 1) give different counts.
        for (String name : new String[]{"image_1.png", "image_2.png"})
            ImageFileUtil.saveBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new File(folder, name).getPath(), true);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_video);
        assertEquals(2, grid.getAdapter().getCount());
        // Runs posted main-thread work so the grid's rows exist before getChildAt is used on them.
        ShadowLooper.idleMainLooper();
        String first = (String) grid.getAdapter().getItem(0);

        grid.getChildAt(0).findViewById(R.id.imagepanel).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + first), view.getData());

        grid.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        // Answering No must leave both the file and the adapter count untouched.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(first).exists());
        assertEquals(2, grid.getAdapter().getCount());

        grid.getChildAt(0).findViewById(R.id.imgDelete).performClick();
        // Only Yes removes the file and the row: 2 rows become 1.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(first).exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    /**
     * Clicks the given button of the newest support AlertDialog, then idles the looper so what the
     * button's handler does is visible to the asserts that follow.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void myCreationsOfAnEmptyFolderIsAnEmptyGrid() {
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertTrue(creations().isDirectory());
        // With no pictures the grid gets no adapter at all, not an empty one, so getAdapter() is
        // null.
        assertNull(((GridView) activity.findViewById(R.id.grid_video)).getAdapter());
    }

    @Test
    public void moreAppsListsTheServedAppsWithTheirIconsOpensTheirLinkAndExitsOnASecondBackWithin3s() throws Exception {
        // The stub serves the rows of apps.tsv; its url() is read back rather than fixed in the
        // test.
        MoreAppsServer server = new MoreAppsServer(0, Path.of("stubs/moreapps/apps.tsv"));
        ExitStrategy.shutDown();
        try {
            // MAIN_URL is static and is read by the activity, so it has to be set before the
            // activity is built.
            Utils.MAIN_URL = server.url();
            AdViewActivity activity = Robolectric.buildActivity(AdViewActivity.class).setup().get();
            ListView list = activity.findViewById(R.id.lstplaystorelist);
            // one header (the ad) and the served apps, less this app itself
            waitFor(() -> list.getAdapter().getCount() == 3);
            ShadowLooper.idleMainLooper();
            // Index 0 is the ad header, so the first app is child 1.
            View row = list.getChildAt(1);
            assertEquals("Sketch Studio", ((TextView) row.findViewById(R.id.txtname)).getText().toString());
            // its own icon (stubs/moreapps/img/sketch.png), fetched from the server, not the placeholder
            ImageView icon = row.findViewById(R.id.imgimage);
            // Waits until the icon's loaded bitmap has the stub icon's colour at pixel (1,1);
            // loadedColour returns 0 until then.
            waitFor(() -> loadedColour(icon) == 0xFF6A1B9A);
            row.performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=photoeditor.sketchstudio"), store.getData());

            // a second back more than 3 s later only warns again; one within 3 s exits
            activity.onBackPressed();
            assertEquals("Tap Again to exit", ShadowToast.getTextOfLatestToast());
            // 3001 ms is past the 3 s window, so this second press only toasts again (2 toasts)
            // and does not finish; it starts a new window.
            ShadowLooper.idleMainLooper(3001, TimeUnit.MILLISECONDS);
            activity.onBackPressed();
            assertEquals(2, ShadowToast.shownToastCount());
            assertFalse(activity.isFinishing());
            // 2900 ms after the last press is inside 3 s, so this press finishes the activity.
            ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    /** The colour of the picture that Glide fades in over the placeholder, 0 until it has one. */
    private static int loadedColour(ImageView icon) {
        // Until Glide starts its fade the view still holds the placeholder, which is not a
        // TransitionDrawable, so 0 means "not loaded yet".
        if (!(icon.getDrawable() instanceof TransitionDrawable))
            return 0;
        // Layer 1 of the transition is the incoming image; getCurrent() unwraps it to the drawable
        // actually shown.
        Drawable loaded = ((TransitionDrawable) icon.getDrawable()).getDrawable(1).getCurrent();
        return loaded instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) loaded).getBitmap().getPixel(1, 1) : 0;
    }

    @Test
    public void moreAppsKeepsAnEmptyListWhenTheServerIsDown() throws Exception {
        // Started only to get a URL, then stopped, so the activity's request goes to an address
        // where nothing answers.
        MoreAppsServer server = new MoreAppsServer(0, Path.of("stubs/moreapps/apps.tsv"));
        Utils.MAIN_URL = server.url();
        server.stop();
        AdViewActivity activity = Robolectric.buildActivity(AdViewActivity.class).setup().get();
        // The failed request is logged under the empty tag with a message starting "throwable";
        // the list count is only checked after that log appears.
        waitFor(() -> ShadowLog.getLogsForTag("").stream().anyMatch(log -> log.msg.startsWith("throwable")));
        // One row is left: the header alone, with no apps added.
        assertEquals(1, ((ListView) activity.findViewById(R.id.lstplaystorelist)).getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void itemWeLoveRowsShowItemIMinusOne() {
        // Two entries under "AdActivity" are parsed into weLoveArrayList.
        WeLoveRespone response = new Gson().fromJson("{\"AdActivity\":[{\"desc\":\"first\",\"banner\":\"b1\"},"
                + "{\"desc\":\"second\",\"banner\":\"b2\"}]}", WeLoveRespone.class);
        MyCreationActivity host = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // The activity only serves as the adapter's context.
        ItemWeLoveAdapter adapter = new ItemWeLoveAdapter(host);
        adapter.addAll(response.weLoveArrayList);
        // Two items give 3 rows: row 0 shows an empty text and row i shows item i-1, so rows 1 and
        // 2 read "first" and "second".
        assertEquals(3, adapter.getCount());
        assertEquals("", ((TextView) adapter.getView(0, null, null).findViewById(R.id.txtWeLove)).getText().toString());
        assertEquals("first", ((TextView) adapter.getView(1, null, null).findViewById(R.id.txtWeLove)).getText().toString());
        assertEquals("second", ((TextView) adapter.getView(2, null, null).findViewById(R.id.txtWeLove)).getText().toString());
    }
}
