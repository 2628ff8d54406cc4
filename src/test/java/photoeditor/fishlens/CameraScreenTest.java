/*
 * Drives CameraActivity end to end on Robolectric's shadow camera. The tests cover preview frames,
 * filter cycling and strength, GL drawing, tap to focus, and the settings popup with flash, camera
 * switch, preview size and background colour. Two further tests cover a camera that cannot open
 * and one whose first preview fails. Most tests start through AppTestBase.startApp, which waits
 * until the preview runs and the scripts have loaded. The failure tests build the activity
 * themselves, under a Config that swaps in a Camera shadow defined at the bottom of the file.
 */
package photoeditor.fishlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.concurrent.TimeUnit;

import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.filter.FilterConstants;

public class CameraScreenTest extends AppTestBase {

    @Test
    public void previewFramesReachTheConverterAndTheFpsLabel() {
        CameraActivity activity = startApp();
        // The shadow camera lists 320x240 and 640x480; configureParameters takes the largest size
        // not above 1280x720, which is 640x480.
        assertEquals(640, CameraActivity.pictureSize.width);
        // One int per preview pixel: 640 * 480.
        assertEquals(640 * 480, YuvConverter.intBuffer.capacity());
        ShadowCamera camera = shadowOf(CameraActivity.camera);
        List<byte[]> buffers = camera.getAddedCallbackBuffers();
        // Four frame buffers are queued when the preview starts.
        assertEquals(4, buffers.size());

        camera.invokePreviewCallback(buffers.get(0));
        camera.invokePreviewCallback(buffers.get(1));
        // the processing thread converts the newest frame, then hands its buffer back
        waitFor(() -> buffers.size() == 6);
        // The label is set through view.post by FpsCounter, so the main looper has to run before
        // the text appears.
        waitFor(() -> ((TextView) activity.findViewById(R.id.fps_preview_tv)).getText().toString().startsWith("Preview FPS = "));
    }

    @Test
    public void filterButtonsCycleTheFiltersAndTheSeekBarSetsTheStrength() {
        CameraActivity activity = startApp();
        // Records the filter type before each click; five clicks over four types wrap back to 1.
        int[] forward = new int[5];
        for (int i = 0; i < 5; i++) {
            forward[i] = CameraController.currentFilterType();
            activity.findViewById(R.id.to_next_filter).performClick();
        }
        assertEquals("[1, 2, 3, 4, 1]", java.util.Arrays.toString(forward));
        // After the fifth click the filter is 2; two steps back go 2 -> 1 -> 4, wrapping around.
        activity.findViewById(R.id.to_previous_filter).performClick();
        activity.findViewById(R.id.to_previous_filter).performClick();
        assertEquals(4, CameraController.currentFilterType());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(70, seekBar.getProgress()); // SketchGrayFilter starts at 0.4
        // The figures fit parameter = progress / 50 - 1: 70 gives 0.4, 75 gives 0.5 and 0 gives
        // -1.
        seekBar.setProgress(75);
        assertEquals(0.5f, CameraController.currentFilter.parameter, 1e-4);
        seekBar.setProgress(0);
        assertEquals(-1f, CameraController.currentFilter.parameter, 1e-4);
    }

    @Test
    public void glThreadDrawsFramesThroughTheCurrentFilterWithARoundLens() {
        CameraActivity activity = startApp();
        // what the GL thread does: a surface, then a frame per render request
        CameraActivity.filterRenderer.onSurfaceCreated(null, null);
        CameraActivity.filterRenderer.onSurfaceChanged(null, 320, 480);
        CameraActivity.filterRenderer.onDrawFrame(null);
        // The first frame builds the filter's program and uploads its parameter, clearing dirty.
        assertTrue(CameraController.currentFilter.isInitialized);
        assertFalse(CameraController.currentFilter.dirty);
        // portrait: the frame is turned by 90 degrees, so the lens is round at 480 / 320
        assertEquals(1f, FilterConstants.horizontalScale, 1e-6);
        // The lens is stretched by 480 / 320 = 1.5 on the turned axis.
        assertEquals(1.5f, FilterConstants.verticalScale, 1e-6);

        ((SeekBar) activity.findViewById(R.id.seek_bar)).setProgress(10);
        assertTrue(CameraController.currentFilter.dirty);
        CameraActivity.filterRenderer.onDrawFrame(null);
        assertFalse(CameraController.currentFilter.dirty);

        // A newly selected filter gets its program on the next frame drawn.
        activity.findViewById(R.id.to_next_filter).performClick();
        CameraActivity.filterRenderer.onDrawFrame(null);
        assertTrue(CameraController.currentFilter.isInitialized);
    }

    @Test
    public void tapSetsTheFocusAreaAndDrawsTheSquare() {
        CameraActivity activity = startApp();
        FirstViewLayer layer = activity.findViewById(R.id.first_view_layer);
        // The tap and the drawn square use this width for both axes.
        int size = layer.getWidth();
        assertTrue(size > 0);
        long now = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size / 2f, size / 2f, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, size / 2f, size / 2f, 0));

        List<Camera.Area> areas = CameraActivity.camera.getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // A tap at the middle of the layer maps to about (0, 0) in the camera's -1000..1000 space;
        // 5 units allow for rounding.
        assertEquals(0, areas.get(0).rect.centerX(), 5);
        assertEquals(0, areas.get(0).rect.centerY(), 5);
        assertTrue(shadowOf(CameraActivity.camera).hasRequestedAutoFocus());

        Bitmap drawn = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(drawn));
        // The square's side is size / 7; with size 700 its left edge is at 350 - 50 = 300.
        int left = (int) (size / 2f - size / 14f);
        // the square's left edge, and nothing at its centre
        assertTrue(Color.alpha(drawn.getPixel(left, size / 2)) > 0);
        // Only the outline is drawn, so the centre pixel stays transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(size / 2, size / 2)));
    }

    @Test
    public void settingsPopupSwitchesCameraAndCyclesTheFlash() {
        CameraActivity activity = startApp();
        // This button opens the settings popup rather than recording video.
        activity.findViewById(R.id.take_video_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric's camera starts in flash mode auto: item 0 shows it
        assertEquals(activity.getString(R.string.flash_auto), popup.getMenu().getItem(0).getTitle().toString());

        // The cycle goes off -> on -> auto -> torch. From auto the next mode is torch, so getting
        // off means the shadow camera does not list torch and toggleFlash skipped it.
        choose(activity.findViewById(R.id.take_video_btn), R.id.flash_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraActivity.camera.getParameters().getFlashMode());
        choose(activity.findViewById(R.id.take_video_btn), R.id.flash_btn);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraActivity.camera.getParameters().getFlashMode());

        // Camera id 1 is the front camera that AppTestBase registers.
        choose(activity.findViewById(R.id.take_video_btn), R.id.change_camera_btn);
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && shadowOf(CameraActivity.camera).isPreviewing());
        assertTrue(CameraActivity.frontCameraActive);
    }

    @Test
    public void settingsDialogSizeIsUsedWhenTheCameraStartsAgain() {
        CameraActivity activity = startApp();
        choose(activity.findViewById(R.id.take_video_btn), R.id.camera_settings_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount()); // Robolectric's camera: 320x240, 640x480
        // Item 0 is 320x240; the running preview keeps 640 until the camera is configured again.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(640, CameraActivity.pictureSize.width);

        // Pausing and resuming restarts the camera, and configureParameters now finds the stored
        // 320x240.
        cameraScreen.pause().resume();
        waitFor(() -> shadowOf(CameraActivity.camera).isPreviewing());
        assertEquals(320, CameraActivity.pictureSize.width);
        assertEquals(320, CameraActivity.camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void backgroundColourIsRestoredClearedAndPicked() {
        // The colour is stored before start so that init restores it.
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
        settings.edit().putInt("bcg color", Color.RED).commit();
        CameraActivity activity = startApp();
        assertEquals(Color.RED, ShareImageActivity.backgroundColor);

        choose(activity.findViewById(R.id.take_video_btn), R.id.background_color_select);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // a third of the way down the hue bar is blue
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 3f, 0));
        // Confirming the picker sets the field and writes the preference.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, ShareImageActivity.backgroundColor);
        assertEquals(Color.BLUE, settings.getInt("bcg color", -1));

        // Clearing resets the colour to transparent in both the field and the preferences.
        choose(activity.findViewById(R.id.take_video_btn), R.id.clear_background);
        assertEquals(Color.TRANSPARENT, ShareImageActivity.backgroundColor);
        assertEquals(Color.TRANSPARENT, settings.getInt("bcg color", -1));
    }

    @Test
    @Config(shadows = BrokenCamera.class)
    public void aCameraThatFailsIsRetriedOnceThenTheErrorDialogOffersTheImport() {
        // startApp would wait for a camera that never opens. cameraScreen is nulled so the @After
        // teardown skips this activity.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        cameraScreen = null;
        assertNull(ShadowDialog.getLatestDialog());
        // The error dialog appears only after the retry, which the second open attempt counted
        // below confirms.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(2, BrokenCamera.opens);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.camera_open_error_title), shadowOf(dialog).getTitle().toString());

        // The dialog's negative button offers the import, whose popup lists take_the_photo first.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.take_the_photo, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId());
    }

    @Test
    @Config(shadows = PreviewFailsOnce.class)
    public void aPreviewThatFailsInTheBackgroundIsRetriedOnTheMainThread() {
        // The first preview fails off the main thread and the camera is released, so camera reads
        // null while the retry is pending.
        cameraScreen = Robolectric.buildActivity(CameraActivity.class).setup();
        waitFor(() -> PreviewFailsOnce.starts == 1 && CameraActivity.camera == null);
        assertNull(ShadowDialog.getLatestDialog());
        // Advancing a second lets the retry run on the main thread; it succeeds, so no error
        // dialog is shown.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        waitFor(() -> CameraActivity.camera != null && shadowOf(CameraActivity.camera).isPreviewing());
        assertEquals(2, PreviewFailsOnce.starts);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A camera whose pictures are a test's JPEG (Robolectric's gives none). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set by a test before taking a picture; it is handed to the JPEG callback unchanged.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            jpegCallback.onPictureTaken(jpeg, CameraActivity.camera);
        }
    }

    /** A camera that is always in use by another app. */
    @Implements(Camera.class)
    public static class BrokenCamera extends ShadowCamera {
        static int opens;

        @Implementation
        protected static Camera open(int id) {
            // Counts the attempts so a test can check there was exactly one retry.
            opens++;
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera whose first preview fails. */
    @Implements(Camera.class)
    public static class PreviewFailsOnce extends ShadowCamera {
        static int starts;

        @Implementation
        protected void startPreview() {
            // starts counts every call, and only the first call throws.
            if (starts++ == 0)
                throw new RuntimeException("startPreview failed");
            super.startPreview();
        }
    }
}
