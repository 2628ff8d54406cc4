package photoeditor.fishlens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.util.BackgroundTaskRunner;

/**
 * Starts the app as a person does: CameraActivity, the launcher, with a back and a front camera.
 * The app keeps its state in statics, which outlive a test in this JVM: they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<CameraActivity> cameraScreen;

    @Before
    public void resetAppState() {
        StartApp.addCamera(0, android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        StartApp.addCamera(1, android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        BackgroundTaskRunner.running = false;
        ShareImageActivity.clearCachedBitmaps();
        ShareImageActivity.backgroundColor = Color.TRANSPARENT;
        ShareImageActivity.sourceScreen = null;
        CameraActivity.pictureSize = null;
        ReflectionHelpers.setStaticField(CameraController.class, "cartoonScript", null);
        Robolectric.setupContentProvider(MediaScanner.class, "media");
    }

    @After
    public void closeCameraScreen() {
        if (cameraScreen != null)
            cameraScreen.pause().stop().destroy();
    }

    /** The launcher, started, with its camera open and its RenderScript scripts loaded. */
    protected CameraActivity startApp() {
        cameraScreen = Robolectric.buildActivity(CameraActivity.class).setup();
        waitFor(() -> CameraActivity.camera != null && shadowOf(CameraActivity.camera).isPreviewing());
        // the scripts load on a pool thread, cartoonScript last
        waitFor(() -> ReflectionHelpers.getStaticField(CameraController.class, "cartoonScript") != null);
        return cameraScreen.get();
    }

    /** Runs the main looper (and the time it waits for) until the condition holds, at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the share screen's background task (BackgroundTaskRunner) to finish. */
    protected static void waitForTask() {
        waitFor(() -> !BackgroundTaskRunner.running);
    }

    /** Clicks the view, then the item of the popup menu it opened. */
    protected static void choose(View anchor, int itemId) {
        anchor.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The device's media provider, as far as the system's camera intent needs it: Android turns a
     * file:// EXTRA_OUTPUT into the provider's URI for the file ("scan_file").
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** The activity the screen started last, built and started as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + ", got " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
