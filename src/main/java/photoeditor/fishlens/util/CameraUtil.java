package photoeditor.fishlens.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import photoeditor.fishlens.CameraActivity;
import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.settings.SettingsHelper;

/**
 * Camera helpers working on the camera CameraActivity has open ({@link CameraActivity#camera})
 * and its parameters ({@link CameraActivity#cameraParameters}).
 */
public class CameraUtil {

    /** Longest side of a captured photo after decoding. */
    private static final int MAX_PHOTO_SIDE = 2048;

    /** The order the flash popup item steps through. */
    private static final String[] FLASH_CYCLE = {
            Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_ON,
            Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_TORCH
    };

    /** Decodes the JPEG, turns it upright and opens the share screen with it. */
    private static final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            ShareImageActivity.open(CameraActivity.instance, decodePhoto(data), ShareImageActivity.SourceScreen.MAIN_ACTIVITY);
        }
    };

    /** Id of the first camera facing that way, or -1. */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing)
                return id;
        }
        return -1;
    }

    /**
     * Id of the first camera with the given CameraInfo.facing, or 0 when there is none.
     */
    public static int findCameraId(int facing) {
        return Math.max(findCamera(facing), 0);
    }

    /** True when the device has a front camera. */
    public static boolean isCameraSupported() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    /**
     * Preview size: the one chosen in the settings dialog when the camera has it, else the largest
     * not above 1280x720, else the first. It becomes both CameraActivity.previewSize and
     * CameraActivity.pictureSize, since the frame buffers are sized by the latter. The picture
     * size is the largest supported one; preview frames are NV21.
     */
    public static void configureParameters(Camera.Parameters p) {
        Camera.Size chosen = null;
        Camera.Size fallback = null;
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width == SettingsHelper.previewWidth && size.height == SettingsHelper.previewHeight)
                    chosen = size;
                if (size.width <= 1280 && size.height <= 720
                        && (fallback == null || size.width * size.height > fallback.width * fallback.height))
                    fallback = size;
            }
            if (fallback == null && !sizes.isEmpty())
                fallback = sizes.get(0);
        }
        if (chosen == null)
            chosen = fallback != null ? fallback : p.getPreviewSize();

        p.setPreviewSize(chosen.width, chosen.height);
        CameraActivity.previewSize = chosen;
        CameraActivity.pictureSize = chosen;

        List<Camera.Size> pictureSizes = p.getSupportedPictureSizes();
        if (pictureSizes != null && !pictureSizes.isEmpty()) {
            Camera.Size largest = pictureSizes.get(0);
            for (Camera.Size size : pictureSizes) {
                if (size.width * size.height > largest.width * largest.height)
                    largest = size;
            }
            p.setPictureSize(largest.width, largest.height);
        }

        p.setPreviewFormat(ImageFormat.NV21);

        List<String> focusModes = p.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Focuses (and meters, when supported) on the area, given in camera space -1000..1000, and
     * starts an auto focus. Does nothing when no camera is open.
     */
    public static void setFocusArea(Rect area) {
        Camera camera = CameraActivity.camera;
        if (camera == null || CameraActivity.cameraParameters.getMaxNumFocusAreas() == 0)
            return;
        Camera.Parameters p = CameraActivity.cameraParameters;
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(new Rect(area), 1000));
        p.setFocusAreas(areas);
        if (p.getMaxNumMeteringAreas() > 0)
            p.setMeteringAreas(areas);
        // A tap asks for a single focus run on the area rather than continuous focus.
        if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.cancelAutoFocus();
        camera.setParameters(p);
        camera.autoFocus(null);
    }

    /**
     * Steps the flash mode off -> on -> auto -> torch -> off, skipping modes the camera does not
     * list.
     */
    public static void toggleFlash() {
        Camera.Parameters p = CameraActivity.cameraParameters;
        List<String> supported = p.getSupportedFlashModes();
        int current = Arrays.asList(FLASH_CYCLE).indexOf(p.getFlashMode());
        for (int step = 1; step <= FLASH_CYCLE.length; step++) {
            String mode = FLASH_CYCLE[(current + step + FLASH_CYCLE.length) % FLASH_CYCLE.length];
            if (supported.contains(mode)) {
                p.setFlashMode(mode);
                break;
            }
        }

        CameraActivity.camera.setParameters(p);
    }

    /**
     * Takes a JPEG picture; the callback opens the share screen with it.
     */
    public static void takePicture() {
        CameraActivity.camera.takePicture(null, null, jpegCallback);
    }

    /**
     * Mutable ARGB_8888 bitmap, sampled down so the longer side is at most MAX_PHOTO_SIDE, rotated
     * by the camera orientation and mirrored for the front camera.
     */
    private static Bitmap decodePhoto(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_PHOTO_SIDE)
            sample *= 2;

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        Matrix matrix = new Matrix();
        matrix.postRotate(cameraOrientation());
        if (CameraActivity.frontCameraActive)
            matrix.postScale(-1, 1);
        if (!matrix.isIdentity())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (!bitmap.isMutable() || bitmap.getConfig() != Bitmap.Config.ARGB_8888)
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        return bitmap;
    }

    /** CameraInfo.orientation of the camera startCamera opened. */
    private static int cameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCameraId(CameraActivity.frontCameraActive ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK), info);
        return info.orientation;
    }
}
