/*
 * Drives the live camera preview and the RenderScript filters. startPreview registers four NV21
 * callback buffers, and PreviewFrameListener hands each filled one to FrameProcessor.
 * FrameProcessor keeps only the newest pending frame, converts it to RGBA through YuvConverter on
 * its own thread, asks the renderer to redraw and gives the buffer back to the camera. The filter
 * list, selected index, scripts and RenderScript context are static, so the static methods used by
 * the share screen act on the same state as the preview. initialize must precede startPreview,
 * which must precede startProcessing; stopProcessing tears everything down.
 */
package photoeditor.fishlens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import photoeditor.fishlens.Share.ShareView;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.FilterSelector;
import photoeditor.fishlens.filter.ShaderFilter;
import photoeditor.fishlens.filter.control.FilterController;
import photoeditor.fishlens.fisheye.FishEyeBackgroundFilter;
import photoeditor.fishlens.fisheye.FishEyeFilter;
import photoeditor.fishlens.fisheye.FisheyeGrayFilter;
import photoeditor.fishlens.fisheye.SketchFisheyeFilter;
import photoeditor.fishlens.fisheye.SketchGrayFilter;
import photoeditor.fishlens.resource.FilterResources;
import photoeditor.fishlens.util.FpsCounter;
import photoeditor.fishlens.util.FrameTimer;

public class CameraController implements SeekBar.OnSeekBarChangeListener  {

    private String logTag = "TEST";
    private Context context;
    private Camera camera;
    public FrameProcessor frameProcessor;


    /**
     * initFilters fills these four slots; filterIndex picks one and wraps around in both
     * directions.
     */
    private static ShaderFilter[] filters = new ShaderFilter[4];
    private static int filterIndex;
    private TextView fpsTextView;
    /**
     * Static, so the share screen's static filter calls use the same selection as the camera seek
     * bar.
     */
    public static ShaderFilter currentFilter;
    public static RenderScript renderScript;
    private Thread processingThread;
    private static YuvConverter yuvConverter;
    FrameTimer yuvTimer = new FrameTimer("YUV To RGBA convertion", 40);
    FrameTimer filterTimer = new FrameTimer("RS filtering", 40);

    private FpsCounter cameraFpsCounter = null;
    private FpsCounter previewFpsCounter = null;

    /**
     * The scripts and maskAllocation are assigned on a pool thread in initialize, so filter passes
     * need that task to have finished first.
     */
    private static FisheyeScript fisheyeScript;

    private static CartoonScript cartoonScript;
    private static BackgroundScript backgroundScript;
    /**
     * Scratch target for the first pass of filter type 3, kept between calls and rebuilt only when
     * its size stops matching the bitmap.
     */
    private static Allocation tempAllocation;
    public static Allocation maskAllocation;


    Object lock = new Object();
    /**
     * Guards teardown; releaseProcessing re-enters it through stopProcessing, which Java's
     * reentrant monitors allow.
     */
    private final Object processingLock = new Object();
    /**
     * Keys are the exact arrays handed to the camera; byte[] uses identity equality, so only those
     * same arrays are found again when frames come back.
     */
    private Map<byte[], ByteBuffer> byteBufferMap = new HashMap<>();
    public FilterController filterController;
    /** The controller CameraActivity made last; the share screen reaches the filters through it. */
    public static CameraController instance;
    /** The camera seek bar's progress as the current filter's -1..1 value. */
    public float progressFraction;

    public CameraController() {
        instance = this;
    }

    /**
     * Syncs the seek bar to the current filter and keeps its value in progressFraction.
     */
    public void updateProgressFromSeekBar(SeekBar seekBar) {
        progressFraction = currentFilter.parameter;
        currentFilter.setSeekBar(seekBar);
    }

    public static void applyFilterToPreview(int applyColor) {
        // Filters the shared source bitmap onto itself with the current selection; with applyColor
        // 0 the result goes into a fresh bitmap that replaces ShareView.sourceBitmap.
        processBitmap(ShareView.sourceBitmap, ShareView.sourceBitmap, currentFilter.parameter, applyColor, currentFilterType());
    }

    public static void applyFilterToBitmap(Bitmap bitmap, int applyColor) {
        processBitmap(bitmap, ShareView.sourceBitmap, currentFilter.parameter, applyColor, currentFilterType());
    }

    public static void applyNextFilterToBitmap(Bitmap bitmap, int applyColor, boolean isEmpty) {
        selectNextFilter();
        applyFilterToBitmap(bitmap, applyColor);
    }

    public static void applyPreviousFilterToBitmap(Bitmap bitmap, int applyColor, boolean isEmpty) {
        selectPreviousFilter();
        applyFilterToBitmap(bitmap, applyColor);
    }

    public static void selectNextFilter() {
        // Wraps at the ends: with four filters, index 3 goes to 0 here and index 0 goes to 3 in
        // selectPreviousFilter.
        filterIndex = filterIndex == filters.length - 1 ? 0 : filterIndex + 1;
        currentFilter = filters[filterIndex];
    }

    public static void selectPreviousFilter() {
        filterIndex = filterIndex == 0 ? filters.length - 1 : filterIndex - 1;
        currentFilter = filters[filterIndex];
    }

    public static int currentFilterType() {
        // Maps the filter class to the numeric type the scripts and runFilterPass expect; checks
        // run in order, the first match wins, and any other class yields -1.
        if (currentFilter instanceof FishEyeFilter)
            return 1;
        else if (currentFilter instanceof FisheyeGrayFilter)
            return 2;
        else if (currentFilter instanceof SketchGrayFilter)
            return 3;
        else if (currentFilter instanceof SketchFisheyeFilter)
            return 4;
        else if (currentFilter instanceof FishEyeBackgroundFilter)
            return 5;
        else
            return -1;
    }


    public static void processBitmap(Bitmap bitmap, Bitmap displayBitmap, float parameter, int applyColor, int typeFilter) {

        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        // With no colour the result lands in a new bitmap shaped like displayBitmap, which then
        // becomes ShareView.sourceBitmap; otherwise displayBitmap itself is overwritten.
        if (applyColor == 0) {
            Bitmap nbitmap = Bitmap.createBitmap(displayBitmap.getWidth(), displayBitmap.getHeight(), displayBitmap.getConfig());
            runFilterPass(input, output, nbitmap, applyColor, typeFilter, parameter);
            ShareView.sourceBitmap = nbitmap;
        } else
            runFilterPass(input, output, displayBitmap, applyColor, typeFilter, parameter);
        input.destroy();
        output.destroy();
    }

    public static void processAllocation(Allocation input, Allocation output, Bitmap bmp, int applyColor) {
        runFilterPass(input, output, bmp, applyColor, currentFilterType(), currentFilter.parameter);
    }

    private static void runFilterPass(Allocation input, Allocation output, Bitmap bmp, int applyColor, int typeFilter, float parameter) {

        // A zero colour means no tint: all four components are 0 and the scripts get noBackground
        // true. Otherwise each channel is scaled to 0..1 with alpha 1, so 0xFFFF8000 gives r 1.0,
        // g about 0.502, b 0.
        float r = applyColor == 0 ? 0 : Color.red(applyColor) / 255f;
        float g = applyColor == 0 ? 0 : Color.green(applyColor) / 255f;
        float b = applyColor == 0 ? 0 : Color.blue(applyColor) / 255f;
        float a = applyColor == 0 ? 0 : 1;

        // Type 3 takes two passes: the fisheye kernel writes tempAllocation, then the cartoon
        // kernel reads it and writes output. finish after each pass makes a result complete before
        // the next step reads it.
        if (typeFilter == 3) {

            if (tempAllocation == null || tempAllocation.getType().getX() != bmp.getWidth() || tempAllocation.getType().getY() != bmp.getHeight()) {
                tempAllocation = Allocation.createTyped(renderScript, input.getType());
            }

            fisheyeScript.setCenterAllocation(input);
            fisheyeScript.setParameters(parameter, r, g, b, 1, typeFilter, applyColor == 0, 1.0f);
            fisheyeScript.runOn(tempAllocation);
            renderScript.finish();

            cartoonScript.setInputAllocation(tempAllocation);
            cartoonScript.setParameters(r, g, b, 1, applyColor == 0);
            cartoonScript.runOn(output);
            renderScript.finish();

            output.copyTo(bmp);
        } else if (typeFilter == 4) {
            float halfMaskWidth = 0.5f * maskAllocation.getType().getX();
            // The half mask width cancels out, leaving input width divided by 2448; an input 1224
            // pixels wide gives an aspect of 0.5.
            float aspect = (input.getType().getX() / halfMaskWidth) / (2448f / halfMaskWidth);

            fisheyeScript.setOutputAllocation(maskAllocation);
            fisheyeScript.setCenterAllocation(input);
            fisheyeScript.setParameters(parameter, r, g, b, a, typeFilter, applyColor == 0, aspect);
            fisheyeScript.runOn(output);
            renderScript.finish();

            output.copyTo(bmp);
        } else {
            // All other types, including -1, take a single fisheye pass with aspect 1.
            fisheyeScript.setCenterAllocation(input);
            fisheyeScript.setParameters(parameter, r, g, b, a, typeFilter, applyColor == 0, 1.0f);
            fisheyeScript.runOn(output);
            renderScript.finish();

            // copyTo needs bmp to match the output's dimensions, which follow the input
            // allocation.
            output.copyTo(bmp);
        }
    }


    public void releaseProcessing() {
        synchronized (processingLock) {
            stopProcessing();
            if (frameProcessor != null) {
                frameProcessor.assertTerminated();
            }
        }
    }

    public void startPreview(Camera cameraReference, CameraActivity activity, Camera.Size previewSize) {
        camera = cameraReference;
        // The converter is created in initialize, so that must run first; it is sized from the
        // preview size.
        yuvConverter.allocate(previewSize.width, previewSize.height);
        frameProcessor = new FrameProcessor();
        // With a buffer callback the camera fills only arrays given through addCallbackBuffer, so
        // these four buffers, sized from CameraActivity.pictureSize and registered by
        // allocateBuffer, cap the frames in flight.
        camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());
        camera.addCallbackBuffer(allocateBuffer(CameraActivity.pictureSize));
        camera.addCallbackBuffer(allocateBuffer(CameraActivity.pictureSize));
        camera.addCallbackBuffer(allocateBuffer(CameraActivity.pictureSize));
        camera.addCallbackBuffer(allocateBuffer(CameraActivity.pictureSize));
    }

    public void initialize(CameraActivity activity) {
        this.context = activity;
        fpsTextView = (TextView) activity.findViewById(R.id.fps_preview_tv);
        renderScript =
                RenderScript.create(context);
        yuvConverter = new YuvConverter(renderScript);
        new AsyncTask() {
            @Override
            protected Void doInBackground(Object[] objects) {
                maskAllocation = Allocation.createFromBitmap(renderScript, ShaderFilter.maskBitmap);
                backgroundScript = new BackgroundScript(renderScript);
                fisheyeScript = new FisheyeScript(renderScript);
                cartoonScript = new CartoonScript(renderScript);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // Resets the shared selection so the first filter is current again.
        filterIndex = 0;
    }

    /**
     * Keeps the progress as progressFraction; the filter follows once a filter controller is attached.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        progressFraction = FilterController.toParameter(progress);
        if (filterController != null) {
            filterController.setProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Switches to the next filter and hands it to the selector.
     */
    public void attachFilterController(FilterSelector filterSelector) {
        // Advances the selection first, so each call gives the selector and a new FilterController
        // the filter after the previous one.
        selectNextFilter();
        filterSelector.setFilter(currentFilter);
        filterController = new FilterController(currentFilter);
    }

    public void initFilters() {
        filters[0] = new FishEyeFilter(0.5f);
        filters[1] = new FisheyeGrayFilter(0.5f);
        filters[2] = new SketchGrayFilter(0.4f);
        SketchFisheyeFilter sketchFisheyeFilter = new SketchFisheyeFilter(0.4f);
        sketchFisheyeFilter.setTransparent(false);
        filters[3] = sketchFisheyeFilter;

        setFilters(filters);
        // filterIndex is static, so this picks the filter at the stored position: 0 on first use
        // or right after initialize.
        currentFilter = filters[filterIndex];
    }

    /**
     * Hands the filters to {@link FilterResources}.
     *
     * @param filterList filters to use.
     */
    public void setFilters(ShaderFilter[] filterList) {
        FilterResources.register(filterList);
    }

    /**
     * Switches to the previous filter and hands it to the selector.
     */
    public void attachPreviousFilterController(FilterSelector filterSelector) {
        selectPreviousFilter();
        filterSelector.setFilter(currentFilter);
        filterController = new FilterController(currentFilter);
    }

    /**
     * Releases the filters.
     */
    public void releaseFilters() {
        FilterResources.release(filters);
    }

    public void startProcessing() {
        // frameProcessor comes from startPreview. The flag is set before start so the loop does
        // not see a false left by an earlier stopProcessing.
        processingThread = new Thread(frameProcessor);
        frameProcessor.setRunning(true);
        processingThread.start();
        Log.e("TEST", "after start filter thread");
    }

    public void stopProcessing() {
        synchronized (processingLock) {
            if (frameProcessor != null) {
                // Clearing the flag wakes the waiting loop so the join below can return.
                frameProcessor.setRunning(false);
            }
            if (processingThread != null) {
                try {
                    // Wait for the thread to finish so that no two processing threads run at once.
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(logTag, "Frame processing thread interrupted on release.");
                }
                processingThread = null;
            }
            // After this, any frame that still arrives is skipped by queueFrame, since its array
            // is no longer a key.
            if (byteBufferMap != null) {
                //noinspection ConstantConditions
                byteBufferMap.clear();
            }
            try {
                if (camera != null) {
                    camera.stopPreview();
                    // The callback is removed and the camera released; camera is then set to null
                    // so a second stop skips this block.
                    camera.setPreviewCallbackWithBuffer(null);

                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            camera.setPreviewTexture(null);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "Failed to clear camera preview: " + e);
                    }
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                Log.e(logTag, "Failed to clear camera preview: " + e);
            }

        }
    }


    public byte[] allocateBuffer(Camera.Size pictureSize) {
        // NV21 uses 12 bits per pixel, so 640 by 480 gives 3686400 bits, 460800 bytes after
        // rounding up, plus one byte: 460801.
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        long sizeInBits = pictureSize.height * pictureSize.width * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        byte[] byteArray = new byte[bufferSize];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            // Frames are looked up by their array, so the buffer must be backed by it.
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }
        // Registering the array lets queueFrame find its ByteBuffer when the camera returns it.
        byteBufferMap.put(byteArray, buffer);
        return byteArray;
    }


    private class FrameProcessor implements Runnable {
        private boolean running = true;
        final Object lock = new Object();
        /**
         * Holds at most one frame waiting for conversion; a newer frame replaces it rather than
         * queueing behind it.
         */
        private ByteBuffer pendingFrame;
        private int frameCount = 0;
        private long startTime = SystemClock.elapsedRealtime();
        private long lastFrameInterval;


        FrameProcessor() {

        }

        void assertTerminated() {
            assert processingThread.getState() == Thread.State.TERMINATED;
        }

        void setRunning(boolean running) {
            synchronized (lock) {
                this.running = running;
                lock.notifyAll();
            }
        }

        void queueFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame the loop has not yet taken is dropped and its buffer returned to the
                // camera, so only the newest frame waits.
                if (pendingFrame != null) {
                    camera.addCallbackBuffer(pendingFrame.array());
                    pendingFrame = null;
                }

                // Unknown arrays are logged and not handed back to the camera.
                if (!byteBufferMap.containsKey(data)) {
                    Log.e(logTag, "Skipping frame.  Could not find ByteBuffer associated with the image "
                            + "data from the camera.");
                    return;
                }

                lastFrameInterval = SystemClock.elapsedRealtime() - startTime;
                frameCount++;
                pendingFrame = byteBufferMap.get(data);

                lock.notifyAll();
            }
        }

        private void updateFilterRenderer() {
            if (FilterConstants.rendererEnabled)
                CameraActivity.filterRenderer.requestRender();
        }


        @Override
        public void run() {
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    // Sleeps until a frame is pending or running turns false; an interrupt ends
                    // the thread.
                    while (running && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.d(logTag, "Frame processing loop terminated.", e);
                            return;
                        }
                    }
                    // Checked before conversion so a stop request wins over a pending frame.
                    if (!running) {
                        // Don't do any more work on the way out.
                        return;
                    }

                    // Conversion runs while holding the lock, so queueFrame blocks until it ends
                    // and cannot swap pendingFrame mid-conversion.
                    if (yuvConverter != null) {
                        yuvTimer.start();
                        yuvConverter.convert(pendingFrame.array());
                        yuvTimer.tick();
                    }
                    data = pendingFrame;
                    pendingFrame = null;

                    updateFilterRenderer();
                }

                // We are ready to receive more frames.  Release the current buffer.
                camera.addCallbackBuffer(data.array());
            }
        }
    }


    public class PreviewFrameListener implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The counter is created on the first frame without a tick, so counting starts from
            // the second frame.
            if (previewFpsCounter == null) {
                previewFpsCounter = new FpsCounter(fpsTextView, "Preview FPS = ", 40);
            } else {
                previewFpsCounter.tick();
            }

            // queueFrame only stores the frame and wakes the processing thread, so this callback
            // returns without converting.
            frameProcessor.queueFrame(data, camera);
        }

    }
}
