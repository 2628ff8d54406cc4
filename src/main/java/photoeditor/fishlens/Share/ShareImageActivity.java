/*
 * Screen where a finished photo is previewed, filtered, rotated, flipped, recoloured, saved or
 * shared, with interstitial ads shown after a save and when the "more" menu opens. State lives
 * mostly in statics: open() stores fullBitmap and ShareView.sourceBitmap before starting the
 * activity, and every edit then changes those bitmaps inside BackgroundTaskRunner jobs and ends
 * with ShareView.updatePreview(). Button handlers check the static BackgroundTaskRunner.running
 * flag first, so taps made while a job runs are ignored. Sharing is done by queuing a pending
 * action that runs only after saveImage(true) has written the share file.
 */
package photoeditor.fishlens.Share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import photoeditor.fishlens.CameraController;
import photoeditor.fishlens.Crop.CropActivity;
import photoeditor.fishlens.R;
import photoeditor.fishlens.YuvConverter;
import photoeditor.fishlens.gpu.ImageRenderer;
import photoeditor.fishlens.gpu.filter.FilterAdjuster;
import photoeditor.fishlens.settings.AppSettings;
import photoeditor.fishlens.util.BackgroundTaskRunner;
import photoeditor.fishlens.util.ConfirmDialog;
import photoeditor.fishlens.util.ImageFileUtil;
import photoeditor.fishlens.util.MenuHelper;
import photoeditor.fishlens.util.ToastUtil;
import yuku.ambilwarna.AmbilWarnaDialog;

public class ShareImageActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Color.TRANSPARENT here selects PNG output with alpha; any other value selects JPEG, in both
     * the save and share paths.
     */
    public static int backgroundColor = Color.TRANSPARENT;
    public static SourceScreen sourceScreen = null;
    public static boolean showDiscardWarning = false;
    /**
     * Set by open() and replaced by rotate and flip; onCreate needs it to be set already, because
     * updateScaledBitmap reads it.
     */
    public static Bitmap fullBitmap = null;
    private static Bitmap scaledBitmap = null;
    boolean seekTracking;
    FilterController filterController;
    ImageRenderer renderer;
    /**
     * Set to true only after a save to the gallery finishes; while false, importing a new photo
     * may first ask for confirmation.
     */
    boolean saved;
    String savedFileName = null;
    ShareView shareView;
    /**
     * Share step queued by shareImage and run once by saveImage's completion callback, after the
     * share file exists.
     */
    private ShareAction pendingAction = null;
    private SeekBar seekBar;
    private GLSurfaceView glView;
    private InterstitialAd interstitialAd;
    String savedFilePath = null;
    /**
     * Never reassigned here, so the FilterController branches run and the GL renderer branches are
     * skipped.
     */
    private boolean useFilterPipeline = true;
    private FilterAdjuster filterEngine;

    /**
     * With a matrix, createBitmap moves the result to the transformed bounds, so a 90-degree turn
     * swaps width and height.
     */
    private Bitmap transformBitmap(Bitmap src, Matrix transform) {
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), transform, false);
    }

    /**
     * Drops this screen's static bitmap references together with those held by ShareView and
     * FilterController.
     */
    public static void clearCachedBitmaps() {
        scaledBitmap = null;
        fullBitmap = null;
        ShareView.clearBitmaps();
        FilterController.clearCache();
    }

    /**
     * Opens this screen on photo: it becomes fullBitmap, a mutable copy becomes
     * ShareView.sourceBitmap and is filtered with the current filter and background, and source
     * is the screen that import goes back to.
     */
    public static void open(Activity from, Bitmap photo, SourceScreen source) {
        fullBitmap = photo;
        // sourceBitmap has to be assigned before updatePreview, which reads its size and scales
        // from it.
        ShareView.sourceBitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
        CameraController.applyFilterToBitmap(fullBitmap, backgroundColor);
        ShareView.updatePreview();
        sourceScreen = source;
        from.startActivity(new Intent(from, ShareImageActivity.class));
    }

    // Reads the channels of one pixel and of a transparent color; the values are not kept
    public static void inspectPixel(Bitmap bitmap) {
        int x = 4;
        int y = 4;

        int pixelColor = bitmap.getPixel(x, y);

        int alpha = Color.alpha(pixelColor);
        int red = Color.red(pixelColor);
        int green = Color.green(pixelColor);
        int blue = Color.blue(pixelColor);

        int backAlpha = Color.alpha(Color.TRANSPARENT);
        int backRed = Color.red(Color.TRANSPARENT);
        int backGreen = Color.green(Color.TRANSPARENT);
        int backBlue = Color.blue(Color.TRANSPARENT);
    }

    private void applyBackgroundColor(final int color) {
        // The first Runnable is the job; null means there is no completion step.
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                backgroundColor = color;
                // Persisted under "bcg color"; nextFilter, previousFilter and saveImage read the
                // static field on their next use.
                AppSettings.saveInt(backgroundColor, "bcg color");
                CameraController.applyFilterToBitmap(fullBitmap, backgroundColor);
                ShareView.updatePreview();
            }
        }, null);
    }

    private void showEditPopup(View host) {
        PopupMenu popup = new PopupMenu(this, host);
        popup.inflate(R.menu.image_edit_popup);
        MenuHelper.forceShowIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.background_color_select:
                        pickBackgroundColor();
                        return true;
                    case R.id.clear_background:
                        clearBackground();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void scanMediaFile(String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filePath)));
        sendBroadcast(intent);
    }

    private void setPendingAction(ShareAction action) {
        pendingAction = action;
    }

    private void rotateImage(final boolean clockwise) {
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                Matrix rotationMatrix = new Matrix();
                // Pivot is the bitmap centre; createBitmap moves the output to its new bounds
                // anyway, so a 4000x3000 source comes out 3000x4000.
                rotationMatrix.setRotate(clockwise ? 90.0F : -90.0F, ShareView.sourceBitmap.getWidth() * 0.5F, ShareView.sourceBitmap.getHeight() * 0.5F);
                ShareView.sourceBitmap = transformBitmap(ShareView.sourceBitmap, rotationMatrix);
                // The same matrix turns fullBitmap too, so both bitmaps keep the same orientation.
                fullBitmap = transformBitmap(fullBitmap, rotationMatrix);
                // In pipeline mode this gives FilterController the new fullBitmap and resets the
                // seek bar.
                updateScaledBitmap();
                ShareView.updatePreview();
            }
        }, null);
    }

    private void updateSeekProgress() {
        // Maps the controller's progressFraction onto the 0 to 100 bar around a midpoint of 50: a
        // fraction of 0.4 gives 70, and 0 gives 50.
        filterController.getSeekBar().setProgress((int) (50.0F + CameraController.instance.progressFraction * 50.0F));
        // Applies the value the bar actually kept, since SeekBar clamps setProgress to its own
        // range.
        filterController.applyProgress(filterController.getSeekBar().getProgress());
    }

    private void showAddPhotoPopup(View host) {
        PopupMenu popup = new PopupMenu(this, host);
        popup.inflate(R.menu.add_photo_popup);
        MenuHelper.forceShowIcons(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.take_the_photo:
                        openCamera();
                        return true;
                    case R.id.import_from_gallery:
                        openGallery();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    private void saveImage(final boolean shareAfterSave) {
        // Grows linearly with pixel count: a 1000x1000 bitmap gives 7000 * 1000000 / 5992704,
        // about 1168. The int product of width and height is taken before the float math.
        float sizeFactor = 7000.0F * (ShareView.sourceBitmap.getWidth() * ShareView.sourceBitmap.getHeight()) / 5.992704E06F;
        BackgroundTaskRunner.runWithOptionalAnimation(shareView, new Runnable() {
            @Override
            public void run() {
                // Sharing always overwrites one fixed file per format, which perform() in
                // shareImage later looks up by the same path.
                if (shareAfterSave) {

                    String path = (backgroundColor == Color.TRANSPARENT) ? AppSettings.sharePngPath : AppSettings.shareJpgPath;
                    ImageFileUtil.saveBitmap(ShareView.sourceBitmap, path, (backgroundColor == Color.TRANSPARENT));
                } else {
                    // Gallery saves get a new file name in AppSettings.saveDirectory, and the
                    // extension matches the format chosen from backgroundColor.
                    savedFileName = ImageFileUtil.generateFileName("image", "_", ((backgroundColor == Color.TRANSPARENT) ? ".png" : ".jpg"), AppSettings.saveDirectory);
                    savedFilePath = AppSettings.saveDirectory + savedFileName;
                    ImageFileUtil.saveBitmap(ShareView.sourceBitmap, savedFilePath, (backgroundColor == Color.TRANSPARENT));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This completion Runnable runs after the save job finishes, so the file is on
                // disk before it is scanned or shared.
                if (!shareAfterSave) {
                    // Broadcasts a media scan so the new file can show up in gallery apps.
                    scanMediaFile(savedFilePath);
                    ToastUtil.show(ShareImageActivity.this, getResources().getString(R.string.saved_to) + savedFilePath, Toast.LENGTH_LONG);
                    saved = true;
                    showInterstitialAd();
                } else if (pendingAction != null) {
                    // Cleared after use, so a later save for sharing with no new request sends
                    // nothing.
                    pendingAction.perform();
                    pendingAction = null;
                }
            }
        }, (backgroundColor == Color.TRANSPARENT) ? (int) (sizeFactor + 4000.0F) : -1);
    }

    private void updateScaledBitmap() {
        if (useFilterPipeline) {
            filterController.setBitmap(fullBitmap);
            updateSeekProgress();
        } else {
            float maxSize = 800.0F;
            // Fits the bitmap in an 800x800 box: 1600x1200 gives ratio 2 and 800x600, while
            // 400x300 gives ratio 0.5 and is scaled up to 800x600.
            float ratio = Math.max(fullBitmap.getWidth() / maxSize, fullBitmap.getHeight() / maxSize);
            scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, (int) (fullBitmap.getWidth() / ratio), (int) (fullBitmap.getHeight() / ratio), false);
        }
    }

    private void bindClickListeners() {
        // The activity only listens to the bar when the filter pipeline is off; otherwise
        // FilterController owns the seek bar.
        if (!useFilterPipeline) {
            seekBar.setOnSeekBarChangeListener(this);
        }
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    shareImage();
                }
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    saveImage(false);
                }
            }
        });
        findViewById(R.id.flip).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    flipImage();
                }
            }
        });
        findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    rotateImage(false);
                }
            }
        });
        findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    rotateImage(true);
                }
            }
        });
        findViewById(R.id.arrow_right_iv).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    nextFilter();
                }
            }
        });
        findViewById(R.id.arrow_left_iv).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    previousFilter();
                }
            }
        });
        findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    showAddPhotoPopup(v);
                }
            }
        });
        findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BackgroundTaskRunner.running) {
                    showEditPopup(v);
                    // Shows the ad at the same time as the popup, if one has loaded.
                    showInterstitialAd();
                }
            }
        });
    }

    private void clearBackground() {
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                // Same steps as applyBackgroundColor, but with transparency, which switches later
                // saves back to PNG.
                backgroundColor = Color.TRANSPARENT;
                AppSettings.saveInt(backgroundColor, "bcg color");
                CameraController.applyFilterToBitmap(fullBitmap, backgroundColor);
                ShareView.updatePreview();
            }
        }, null);
    }

    private void pickBackgroundColor() {
        // The false argument sets the dialog's alpha option; only onOk changes anything.
        AmbilWarnaDialog picker = new AmbilWarnaDialog(this, backgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                applyBackgroundColor(color);
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        });
        picker.show();
    }

    private void openGallery() {
        // The confirmation appears only for unsaved results while showDiscardWarning is on.
        if (!saved && showDiscardWarning) {
            ConfirmDialog.show(this, new Runnable() {
                @Override
                public void run() {
                    // Only reached while showDiscardWarning is true, so this turns it off and the
                    // dialog will not appear again.
                    showDiscardWarning = !showDiscardWarning;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Second callback: goes on to the gallery import and leaves the unsaved result
                    // behind.
                    startCropFromGallery();
                }
            });
        } else {
            startCropFromGallery();
        }
    }

    private void openCamera() {
        // Same confirmation flow as openGallery, ending in the camera path.
        if (!saved && showDiscardWarning) {
            ConfirmDialog.show(this, new Runnable() {
                @Override
                public void run() {
                    showDiscardWarning = !showDiscardWarning;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    startCropFromCamera();
                }
            });
        } else {
            startCropFromCamera();
        }
    }

    private void startCropFromGallery() {
        // CropActivity reads this static to know why it was started, so it is set before
        // startActivity.
        CropActivity.source = CropActivity.Source.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_GALLERY;
        // When this screen came from CropActivity, that earlier instance is finished so only the
        // new crop screen is left.
        if (sourceScreen == SourceScreen.CROP_ACTIVITY && CropActivity.instance != null) {
            CropActivity.instance.finish();
        }
        startActivity(new Intent(this, CropActivity.class));
        // This activity finishes as well, so returning from crop does not come back to the old
        // result.
        finish();
    }

    private void startCropFromCamera() {
        CropActivity.source = CropActivity.Source.CAME_FROM_SHARE_ACTIVITY_FOR_OPEN_CAMERA;
        if (sourceScreen == SourceScreen.CROP_ACTIVITY && CropActivity.instance != null) {
            CropActivity.instance.finish();
        }
        startActivity(new Intent(this, CropActivity.class));
        finish();
    }

    private void nextFilter() {
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                // The transparency flag is passed along with the colour, since a transparent
                // background is handled as its own case.
                CameraController.applyNextFilterToBitmap(fullBitmap, backgroundColor, backgroundColor == Color.TRANSPARENT);
                ShareView.updatePreview();
                // Syncs the seek bar with the progress stored in CameraController after the filter
                // change.
                CameraController.instance.updateProgressFromSeekBar(seekBar);
            }
        }, null);
    }

    private void previousFilter() {
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                CameraController.applyPreviousFilterToBitmap(fullBitmap, backgroundColor, backgroundColor == Color.TRANSPARENT);
                ShareView.updatePreview();
                CameraController.instance.updateProgressFromSeekBar(seekBar);
            }
        }, null);
    }

    private void flipImage() {
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                Matrix toCenter = new Matrix();
                // Translate to the centre, mirror x, translate back: for width 100, x = 10 goes to
                // -40, then 40, then 90, which is 100 - 10.
                toCenter.setTranslate(ShareView.sourceBitmap.getWidth() * -0.5F, ShareView.sourceBitmap.getHeight() * -0.5F);
                Matrix flip = new Matrix();
                float[] flipValues = {
                        -1.0F, 0.0F, 0.0F,
                        0.0F, 1.0F, 0.0F,
                        0.0F, 0.0F, 1.0F
                };
                flip.setValues(flipValues);
                toCenter.postConcat(flip);
                toCenter.postTranslate(ShareView.sourceBitmap.getWidth() * 0.5F, ShareView.sourceBitmap.getHeight() * 0.5F);
                ShareView.sourceBitmap = transformBitmap(ShareView.sourceBitmap, toCenter);
                // Mirrors fullBitmap with the same matrix so both bitmaps stay in step.
                fullBitmap = transformBitmap(fullBitmap, toCenter);
                updateScaledBitmap();
                ShareView.updatePreview();
            }
        }, null);
    }

    private void shareImage() {
        // The action must be queued before saveImage(true), whose completion callback runs and
        // clears it.
        setPendingAction(new ShareAction() {
            @Override
            public void perform() {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Must pick the same path that saveImage wrote for this backgroundColor.
                String path = (backgroundColor == Color.TRANSPARENT) ? AppSettings.sharePngPath : AppSettings.shareJpgPath;
                File imageFile = new File(path);
                if (imageFile == null) {
                    ToastUtil.show(ShareImageActivity.this, R.string.image_file_null, Toast.LENGTH_SHORT);
                } else if (imageFile.exists()) {
                    Uri imageUri = Uri.fromFile(imageFile);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "New_Image.jpg");
                    shareIntent.setType((backgroundColor == Color.TRANSPARENT) ? "image/png" : "image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(shareIntent);
                } else {
                    ToastUtil.show(ShareImageActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT);
                }
            }
        });
        saveImage(true);
    }

    private void prepareFilterRender() {
        // Hidden while dragging; onStopTrackingTouch shows it again after the filter has been
        // reapplied.
        shareView.setVisibility(View.INVISIBLE);
        // Clears the shared YUV buffer under its lock, so code that also synchronizes on
        // bufferLock never sees it half-released.
        synchronized (YuvConverter.bufferLock) {
            YuvConverter.intBuffer = null;
        }
        // onProgressChanged only adjusts the filter once this is non-null, so no adjusting happens
        // before the first touch on the bar.
        filterEngine = new FilterAdjuster(CameraController.instance);
        renderer.setController(CameraController.instance);
        // Draws scaledBitmap, which updateScaledBitmap fills only in non-pipeline mode.
        renderer.setImage(scaledBitmap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity_layout);
        saved = false;
        if (useFilterPipeline) {
            filterController = new FilterController(
                    (ImageView) findViewById(R.id.filtered_iv),
                    (SeekBar) findViewById(R.id.seek_bar),
                    new FilterController.OnApplyListener() {
                        @Override
                        public void onApply() {
                            // shareView is read when onApply fires, after onCreate has assigned it
                            // further down.
                            BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraController.applyFilterToBitmap(fullBitmap, backgroundColor);
                                            ShareView.updatePreview();
                                        }
                                    },
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Completion step: hides the filtered image view once
                                            // the full bitmap and preview are refreshed.
                                            filterController.getImageView().setVisibility(View.INVISIBLE);
                                        }
                                    }
                            );
                        }
                    }
            );
        } else {
            // glView stays null, so the renderer gets no surface here.
            glView = null;
            renderer = new ImageRenderer(this);
            renderer.setGlSurfaceView(glView);
            renderer.setCamera(null);
        }
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        shareView = (ShareView) findViewById(R.id.share_view);
        shareView.setBackgroundClickListener(new ShareView.BackgroundClickListener() {
            @Override
            public void onClick() {
                showEditPopup(shareView);
            }
        });
        // Resets the static busy flag so a value left over from an earlier screen does not block
        // every button.
        BackgroundTaskRunner.running = false;
        bindClickListeners();
        // Must follow the filterController setup, because in pipeline mode it hands fullBitmap to
        // that controller.
        updateScaledBitmap();
        // The ad unit id and app id come from string resources.
        MobileAds.initialize(getApplicationContext(), getString(R.string.adid));
        interstitialAd = createInterstitialAd();
        loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back and other keys do nothing while a background
        // job runs; super is called only when idle.
        return BackgroundTaskRunner.running || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only updates while the user drags and after prepareFilterRender has created
        // filterEngine.
        if (filterEngine != null && seekTracking) {
            try {
                filterEngine.adjust(progress);
                renderer.requestRender();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes controller progress from the bar each time the screen comes back to the front.
        CameraController.instance.updateProgressFromSeekBar(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekTracking = true;
        // Prepares the GL preview at the start of each drag.
        prepareFilterRender();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTracking = false;
        BackgroundTaskRunner.runWithProgress(shareView, new Runnable() {
            @Override
            public void run() {
                // The full-size bitmap is filtered once, on release, not on every progress change.
                CameraController.applyFilterToBitmap(fullBitmap, backgroundColor);
                ShareView.updatePreview();
            }
        }, new Runnable() {
            @Override
            public void run() {
                shareView.setVisibility(View.VISIBLE);
            }
        });
    }

    private InterstitialAd createInterstitialAd() {
        InterstitialAd newAd = new InterstitialAd(this);
        newAd.setAdUnitId(getString(R.string.admob_int));
        newAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads a new ad after each one closes, so the next call to showInterstitialAd has
                // one ready.
                loadAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {}

            @Override
            public void onAdLoaded() {}
        });
        return newAd;
    }

    private void loadAd() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    private void showInterstitialAd() {
        // Does nothing until an ad has loaded, so early calls are ignored and not queued.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return;
        }
        interstitialAd.show();
    }

    public enum SourceScreen {
        MAIN_ACTIVITY,
        CROP_ACTIVITY
    }

    private interface ShareAction {
        void perform();
    }

}
