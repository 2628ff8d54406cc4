package photoeditor.fishlens.Crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import photoeditor.fishlens.R;
import photoeditor.fishlens.Share.ShareImageActivity;

/**
 * Crop screen. It asks the system camera or gallery for an image, as the static source says,
 * lets the user place a square frame on it and opens the share screen with the cropped part.
 */
public class CropActivity extends Activity {
    /**
     * Why the screen was opened; the caller sets it before startActivity.
     */
    public static Source source = null;
    public static CropActivity instance = null;
    private static final int REQUEST_IMAGE = 1;
    // Longest side of the decoded image, so a large photo does not exhaust memory.
    private static final int MAX_SIDE = 2048;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.crop_activity_layout);
        cropView = (CropView) findViewById(R.id.crop_view);
        findViewById(R.id.crop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        // A recreated screen already has its request pending.
        if (savedInstanceState == null) {
            requestImage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    private boolean fromCamera() {
        return source == Source.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA || source == Source.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA;
    }

    /**
     * The camera app writes here; it must be a folder other apps can write to.
     */
    private File photoFile() {
        File dir = getExternalCacheDir();
        return new File(dir != null ? dir : getCacheDir(), "crop_photo.jpg");
    }

    private void requestImage() {
        Intent intent;
        if (fromCamera()) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        try {
            startActivityForResult(intent, REQUEST_IMAGE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Anything but an image that decodes closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE) {
            return;
        }
        Bitmap bitmap = resultCode == RESULT_OK ? decodeImage(data) : null;
        if (bitmap == null) {
            finish();
        } else {
            cropView.setBitmap(bitmap);
        }
    }

    /**
     * Decodes twice: first the bounds, then the pixels at the power-of-two sample size that
     * brings the longer side to MAX_SIDE or less (4000x3000 is sampled by 2 to 2000x1500).
     */
    private Bitmap decodeImage(Intent data) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(data, options);
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            return decode(data, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(Intent data, BitmapFactory.Options options) throws Exception {
        InputStream in = fromCamera() ? new FileInputStream(photoFile()) : getContentResolver().openInputStream(data.getData());
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * This screen stays open; the share screen finishes it when it comes back to crop.
     */
    private void crop() {
        Bitmap bitmap = cropView.getBitmap();
        if (bitmap == null) {
            return;
        }
        Rect frame = cropView.getCropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        ShareImageActivity.open(this, cropped, ShareImageActivity.SourceScreen.CROP_ACTIVITY);
    }

    public enum Source {
        CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA,
        CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY,
        CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA,
        CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY
    }
}
