/*
 * Robolectric checks of the crop screen and the share screen, reached from the camera screen
 * through the JpegCamera shadow of CameraScreenTest. For share tests, shareAPicture puts a 64x48
 * image, red on the left half and blue on the right, into that shadow. It presses the shutter and
 * opens the ShareImageActivity that the camera screen starts. Each test then clicks, touches or
 * drags and reads the static state these screens share: ShareImageActivity.fullBitmap,
 * sourceScreen and backgroundColor, ShareView.sourceBitmap and previewBitmap, and
 * CameraController's current filter. Clicks wait for the work they start before anything is
 * asserted. Pixel checks on pictures that went through the camera use near(), a tolerance of 40
 * per colour channel.
 */
package photoeditor.fishlens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import photoeditor.fishlens.Crop.CropActivity;
import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.Share.ShareView;
import photoeditor.fishlens.settings.AppSettings;

/** The crop screen and the share screen, reached from the camera screen. */
@Config(shadows = CameraScreenTest.JpegCamera.class)
public class ShareScreenTest extends AppTestBase {

    /** Left half red, right half blue. */
    private static Bitmap halves(int width, int height) {
        // For width 64 the red half is x 0 to 31 and the blue half x 32 to 63; for 640 the split
        // is at x 320.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        for (int x = width / 2; x < width; x++)
            for (int y = 0; y < height; y++)
                photo.setPixel(x, y, Color.BLUE);
        return photo;
    }

    private static boolean near(int expected, int actual) {
        // Each of red, green and blue must be within 39 of the expected value; alpha is not
        // compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40;
    }

    /** Takes a picture of 64x48 halves on the camera screen and opens the share screen with it. */
    private ShareImageActivity shareAPicture() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The encoded image becomes the bytes the JpegCamera shadow hands to the camera screen
        // when a picture is taken.
        halves(64, 48).compress(Bitmap.CompressFormat.PNG, 100, jpeg);
        CameraScreenTest.JpegCamera.jpeg = jpeg.toByteArray();
        CameraActivity camera = startApp();
        View button = camera.findViewById(R.id.take_picture_btn);
        // A raw down and up at (5, 5) rather than performClick, so the button's touch handling
        // sees the press.
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        // The picture is handled after the press, so the test waits until the camera screen has
        // started its next activity.
        waitFor(() -> shadowOf(camera).peekNextStartedActivity() != null);
        return startNext(camera, ShareImageActivity.class);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One pointer; down time and event time are the same, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Waits for the work the click started before the caller asserts on its results.
        waitForTask();
    }

    /** Picks blue in the colour picker that the more popup opens. */
    private static void pickBlue(ShareImageActivity share) {
        // Opens the more popup and chooses the background colour item, which shows the colour
        // picker dialog.
        choose(share.findViewById(R.id.more_btn), R.id.background_color_select);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        View saturationAndValue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The hue bar runs from 360 at the top to 0 at the bottom, so a third of the way down
        // gives hue 360 - 120 = 240, blue. The top-right corner of the square is full saturation
        // and full value, making pure Color.BLUE.
        touch(hue, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 3f);
        touch(saturationAndValue, MotionEvent.ACTION_DOWN, saturationAndValue.getWidth(), 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the looper is idled and the background task awaited, so the new colour is in
        // place before the next step.
        ShadowLooper.idleMainLooper();
        waitForTask();
    }

    @Test
    public void galleryImageIsCroppedToASquareAndShared() throws IOException {
        CameraActivity camera = startApp();
        // The gallery import opens a crop screen that asks for a picture with GET_CONTENT.
        choose(camera.findViewById(R.id.import_btn), R.id.import_from_gallery);
        CropActivity crop = startNext(camera, CropActivity.class);
        Intent request = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        // A 640x480 picture is written to the cache folder and returned as the picker's result, as
        // a file URI.
        File image = new File(crop.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            halves(640, 480).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        crop.findViewById(R.id.crop_btn).performClick();

        ShareImageActivity share = startNext(crop, ShareImageActivity.class);
        // Arrival from the crop screen is recorded in static state that the share screen reads.
        assertEquals(ShareImageActivity.SourceScreen.CROP_ACTIVITY, ShareImageActivity.sourceScreen);
        // the largest centred square: 480x480 from x 80, red up to x 239, blue from x 240
        assertEquals(480, ShareImageActivity.fullBitmap.getWidth());
        assertEquals(480, ShareImageActivity.fullBitmap.getHeight());
        assertEquals(Color.RED, ShareImageActivity.fullBitmap.getPixel(239, 10));
        assertEquals(Color.BLUE, ShareImageActivity.fullBitmap.getPixel(240, 10));
        assertEquals(480, ShareView.sourceBitmap.getWidth());
        // larger than the 320 px wide screen: the preview is brought down to fit it
        assertEquals(320 * 480 / 580, ShareView.previewBitmap.getWidth());

        // import goes back to a new crop screen, for the camera app this time; both screens close
        choose(share.findViewById(R.id.import_btn), R.id.take_the_photo);
        assertEquals(CropActivity.Source.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA, CropActivity.source);
        assertTrue(share.isFinishing());
        assertTrue(crop.isFinishing());
        // The new crop screen is started by the share screen, and this time asks the camera app
        // for a picture.
        CropActivity again = startNext(share, CropActivity.class);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(again).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancellingThePickClosesTheCropScreen() {
        CameraActivity camera = startApp();
        choose(camera.findViewById(R.id.import_btn), R.id.take_the_photo);
        CropActivity crop = startNext(camera, CropActivity.class);
        Intent request = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // A cancelled pick with no data must close the crop screen instead of leaving it empty.
        shadowOf(crop).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(crop.isFinishing());
    }

    @Test
    public void rotateAndFlipMoveThePixels() {
        ShareImageActivity share = shareAPicture();
        Bitmap photo = ShareImageActivity.fullBitmap;
        // the back camera is at 90 degrees: upright, the red half is on top
        assertEquals(48, photo.getWidth());
        // Upright the photo is 48x64: (24, 5) lies in the top half and (24, 58) in the bottom
        // half.
        assertTrue(near(Color.RED, photo.getPixel(24, 5)));
        assertTrue(near(Color.BLUE, photo.getPixel(24, 58)));

        // Rotating left takes it back to 64x48 with red on the left, and ShareView.sourceBitmap
        // follows the new size.
        click(share, R.id.rotate_left);
        photo = ShareImageActivity.fullBitmap;
        assertEquals(64, photo.getWidth());
        assertEquals(48, photo.getHeight());
        assertEquals(64, ShareView.sourceBitmap.getWidth());
        assertTrue(near(Color.RED, photo.getPixel(5, 24)));
        assertTrue(near(Color.BLUE, photo.getPixel(58, 24)));

        click(share, R.id.rotate_right);
        assertEquals(48, ShareImageActivity.fullBitmap.getWidth());
        // Two right turns after the left one turn the photo half a turn from 64x48 with red on the
        // left, so blue is now on the left.
        click(share, R.id.rotate_right);
        photo = ShareImageActivity.fullBitmap;
        assertTrue(near(Color.BLUE, photo.getPixel(5, 24)));

        // A horizontal flip mirrors it back: red on the left and blue on the right, still 64 wide.
        click(share, R.id.flip);
        photo = ShareImageActivity.fullBitmap;
        assertEquals(64, photo.getWidth());
        assertTrue(near(Color.RED, photo.getPixel(5, 24)));
        assertTrue(near(Color.BLUE, photo.getPixel(58, 24)));
    }

    @Test
    public void filterArrowsRunEachFilterOnThePhotoAndSyncTheSeekBar() {
        ShareImageActivity share = shareAPicture();
        SeekBar seekBar = share.findViewById(R.id.seek_bar);
        // Before each of five right-arrow clicks the filter type and the seek bar's progress are
        // recorded.
        int[] types = new int[5];
        int[] progress = new int[5];
        for (int i = 0; i < 5; i++) {
            types[i] = CameraController.currentFilterType();
            progress[i] = seekBar.getProgress();
            click(share, R.id.arrow_right_iv);
        }
        // Types run 1, 2, 3, 4 and then wrap to 1, with progress 75, 75, 70, 70 for them; after
        // the fifth click the type is 2, so one left gives 1 and a second left wraps to 4.
        assertArrayEquals(new int[]{1, 2, 3, 4, 1}, types);
        assertArrayEquals(new int[]{75, 75, 70, 70, 75}, progress);
        click(share, R.id.arrow_left_iv);
        assertEquals(1, CameraController.currentFilterType());
        click(share, R.id.arrow_left_iv);
        assertEquals(4, CameraController.currentFilterType());
        // no pass failed: a failure toasts "error"
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void draggingTheSeekBarPreviewsOverThePhotoThenReleaseAppliesAndRotateKeepsTheStrength() {
        ShareImageActivity share = shareAPicture();
        SeekBar seekBar = share.findViewById(R.id.seek_bar);
        ImageView filtered = share.findViewById(R.id.filtered_iv);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Kept by reference, to show later that releasing the bar puts a new bitmap in its place.
        Bitmap before = ShareView.sourceBitmap;

        // the tall photo: the preview lies exactly where the share view draws it
        Rect photo = drawnPhoto(share);
        // Progress 20 sets the current filter's parameter to -0.6. The filtered preview then shows
        // and covers exactly the rectangle where the photo is drawn.
        drag(seekBar, listener, 20);
        assertEquals(-0.6f, CameraController.currentFilter.parameter, 1e-4);
        assertEquals(View.VISIBLE, filtered.getVisibility());
        assertNotNull(filtered.getDrawable());
        assertEquals(photo, bounds(filtered));

        // Releasing the bar hides the preview and runs the filter on the whole photo in the
        // background, hence the wait.
        listener.onStopTrackingTouch(seekBar);
        waitForTask();
        assertEquals(View.INVISIBLE, filtered.getVisibility());
        // applied to the whole photo: a new filtered copy of it
        assertTrue(before != ShareView.sourceBitmap);
        assertEquals(ShareImageActivity.fullBitmap.getWidth(), ShareView.sourceBitmap.getWidth());

        // Rotating keeps both the bar's progress and the filter's parameter, and makes the photo
        // wide, so its drawn rectangle is measured again.
        click(share, R.id.rotate_right);
        assertEquals(20, seekBar.getProgress());
        assertEquals(-0.6f, CameraController.currentFilter.parameter, 1e-4);
        // and the wide one
        photo = drawnPhoto(share);
        drag(seekBar, listener, 30);
        assertEquals(photo, bounds(filtered));
    }

    private static void drag(SeekBar seekBar, SeekBar.OnSeekBarChangeListener listener, int progress) {
        // Calls the listener itself around setProgress, passing fromUser true the way a finger
        // drag reports it, then idles the looper so posted preview work runs.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        ShadowLooper.idleMainLooper();
    }

    private static Rect bounds(View view) {
        // The view's frame in its parent's coordinates, the same space drawnPhoto returns.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Where the share view paints its photo, in its parent's coordinates, seen with an opaque photo. */
    private static Rect drawnPhoto(ShareImageActivity share) {
        ShareView view = share.findViewById(R.id.share_view);
        Bitmap photo = ShareView.previewBitmap;
        // The preview is swapped for an opaque red bitmap of the same size, so every pixel of the
        // photo leaves a mark; the real one is put back right after drawing.
        ShareView.previewBitmap = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        ShareView.previewBitmap.eraseColor(Color.RED);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        ShareView.previewBitmap = photo;
        // Starts as an inverted, empty rectangle, so the first painted pixel's union sets it
        // outright; if nothing is painted it stays inverted.
        Rect painted = new Rect(drawn.getWidth(), drawn.getHeight(), 0, 0);
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                if (Color.alpha(drawn.getPixel(x, y)) != 0)
                    painted.union(x, y, x + 1, y + 1);
        // Shifted by the view's position so it can be compared with bounds() of a sibling view.
        painted.offset(view.getLeft(), view.getTop());
        return painted;
    }

    @Test
    public void tapNearTheRimOpensTheColourMenuAndPinchZooms() {
        ShareImageActivity share = shareAPicture();
        ShareView view = share.findViewById(R.id.share_view);
        // The view is taken to be square: width is used for both sides of the bitmap it draws
        // into.
        int size = view.getWidth();
        view.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888))); // the first frame
        // A tap in the centre lands on the photo and opens no popup.
        touch(view, MotionEvent.ACTION_DOWN, size / 2f, size / 2f);
        touch(view, MotionEvent.ACTION_UP, size / 2f, size / 2f);
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
        // A tap at x = 1, near the rim, opens the popup that offers clear background.
        touch(view, MotionEvent.ACTION_DOWN, 1, size / 2f);
        touch(view, MotionEvent.ACTION_UP, 1, size / 2f);
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.clear_background));

        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Two pointers with ids 0 and 1.
        ids[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size / 2f - 10, size / 2f, 0));
        // The second finger goes down with pointer index 1 packed into the action bits; the
        // fingers start 20 px apart and the move spreads them to 120 px.
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids, size, 10));
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, ids, size, 60));
        // The zoom state is private, so it is read by reflection from the view's touchController
        // field.
        Object zoom = ReflectionHelpers.getField(view, "touchController");
        assertTrue((Boolean) ReflectionHelpers.getField(zoom, "transforming"));
    }

    /** Two fingers on a horizontal line through the centre, spread apart from it. */
    private static MotionEvent pinch(long time, int action, MotionEvent.PointerProperties[] ids, int size, float spread) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = size / 2f - spread;
        at[1].x = size / 2f + spread;
        at[0].y = at[1].y = size / 2f;
        // Two pointers, meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(time, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void savesPngWhileTransparentAndJpegWithAColourThenSharesTheFile() throws IOException {
        ShareImageActivity share = shareAPicture();
        click(share, R.id.save_btn);
        // With no background colour the picture is saved as PNG, numbered from image_1, and the
        // toast names the path; the upright photo is 48 wide.
        File png = new File(AppSettings.saveDirectory, "image_1.png");
        assertEquals(share.getString(R.string.saved_to) + png.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(48, BitmapFactory.decodeFile(png.getPath()).getWidth());
        click(share, R.id.save_btn);
        // A second PNG save does not overwrite the first; it takes the next number.
        assertTrue(new File(AppSettings.saveDirectory, "image_2.png").exists());

        pickBlue(share);
        assertEquals(Color.BLUE, ShareImageActivity.backgroundColor);
        click(share, R.id.save_btn);
        // With a colour set the save is JPEG, and its numbering starts at image_1 again, apart
        // from the PNGs.
        File jpeg = new File(AppSettings.saveDirectory, "image_1.jpg");
        assertEquals(share.getString(R.string.saved_to) + jpeg.getPath(), ShadowToast.getTextOfLatestToast());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(jpeg)) {
            in.read(head);
        }
        // FF D8 is the JPEG start-of-image marker, so the file is a real JPEG, not just a .jpg
        // name.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);

        click(share, R.id.share_btn);
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(new File(AppSettings.shareJpgPath)), stream);
        // Sharing writes the picture to AppSettings.shareJpgPath and sends that file; the upright
        // photo is 64 high.
        assertEquals(64, BitmapFactory.decodeFile(stream.getPath()).getHeight());

        // cleared: back to PNG
        choose(share.findViewById(R.id.more_btn), R.id.clear_background);
        waitForTask();
        click(share, R.id.share_btn);
        send = shadowOf(share).getNextStartedActivity();
        assertEquals("image/png", send.getType());
    }
}
