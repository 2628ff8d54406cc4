package photoeditor.fishlens.Share;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.renderscript.Allocation;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import photoeditor.fishlens.CameraController;
import photoeditor.fishlens.R;
import photoeditor.fishlens.util.ScreenUtil;

/**
 * Listens to the share screen's seek bar. While the user drags, the current filter's strength
 * follows the bar and imageView shows the filtered, screen-sized copy of the photo; on release
 * onApply runs so the caller can filter the full photo.
 */
public class FilterController implements SeekBar.OnSeekBarChangeListener {
    /**
     * Screen-sized copy of the photo, kept across screens until clearCache.
     */
    private static Bitmap cachedBitmap = null;
    private final ImageView imageView;
    private final SeekBar seekBar;
    private final OnApplyListener onApply;

    public FilterController(ImageView imageView, SeekBar seekBar, OnApplyListener onApply) {
        this.imageView = imageView;
        this.seekBar = seekBar;
        this.onApply = onApply;
        seekBar.setOnSeekBarChangeListener(this);
    }

    public static void clearCache() {
        cachedBitmap = null;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Caches full with its longer side brought down to the screen width; a smaller photo is kept
     * as it is.
     */
    public void setBitmap(Bitmap full) {
        float scale = (float) ScreenUtil.screenWidth / Math.max(full.getWidth(), full.getHeight());
        if (scale > 0 && scale < 1) {
            cachedBitmap = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)),
                    Math.max(1, Math.round(full.getHeight() * scale)), true);
        } else {
            cachedBitmap = full;
        }
    }

    /**
     * Sets the current filter's strength from progress (0, 50 and 100 give -1, 0 and 1) and shows
     * the cached copy filtered with it in imageView. Does nothing while no bitmap is cached.
     */
    public void applyProgress(int progress) {
        final Bitmap source = cachedBitmap;
        if (source == null) {
            return;
        }
        new photoeditor.fishlens.filter.control.FilterController(CameraController.currentFilter).setProgress(progress);
        // kept for updateSeekProgress, which restores the bar after a rotate, flip or colour
        CameraController.instance.progressFraction = CameraController.currentFilter.parameter;
        Allocation input = Allocation.createFromBitmap(CameraController.renderScript, source);
        Allocation output = Allocation.createTyped(CameraController.renderScript, input.getType());
        final Bitmap filtered = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        CameraController.processAllocation(input, output, filtered, ShareImageActivity.backgroundColor);
        input.destroy();
        output.destroy();
        // Background tasks call this too; views change only on the GUI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            imageView.setImageBitmap(filtered);
        } else {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(filtered);
                }
            });
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            applyProgress(progress);
            coverPhoto();
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays imageView over the rectangle in which the share view, its sibling, draws the photo.
     */
    private void coverPhoto() {
        RectF photo = ((ShareView) ((View) imageView.getParent()).findViewById(R.id.share_view)).imageRect();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) photo.width(), (int) photo.height());
        params.leftMargin = (int) photo.left;
        params.topMargin = (int) photo.top;
        imageView.setLayoutParams(params);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onApply.onApply();
    }

    public interface OnApplyListener {
        void onApply();
    }
}
