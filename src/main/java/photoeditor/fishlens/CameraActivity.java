/*
 * Drives the live camera screen: it opens a device camera, hands it to a CameraController and a
 * FilterRenderer, and binds the on-screen buttons to filter switching, capture, background colour,
 * settings and interstitial ads. Many views and camera objects are public statics that other
 * classes read, so onCreate must fill them before any listener or camera start uses them.
 * startCamera is the one entry point for opening the camera, called from onResume, surface
 * changes, camera switching and retries. On failure it retries once after a second, and then falls
 * back to a dialog.
 */
package photoeditor.fishlens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import photoeditor.fishlens.Crop.CropActivity;
import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.UI.TakePictureBtn;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.FilterRenderer;
import photoeditor.fishlens.filter.ShaderFilter;
import photoeditor.fishlens.filter.control.FilterController;
import photoeditor.fishlens.settings.AppSettings;
import photoeditor.fishlens.settings.SettingsHelper;
import photoeditor.fishlens.util.CameraUtil;
import photoeditor.fishlens.util.ConfirmDialog;
import photoeditor.fishlens.util.MenuHelper;
import photoeditor.fishlens.util.ScreenUtil;
import photoeditor.fishlens.util.ToastUtil;

import yuku.ambilwarna.AmbilWarnaDialog;

public class CameraActivity extends Activity implements TextureView.SurfaceTextureListener
{
	public enum LifecycleEvent {CREATE, PAUSE, RESUME, DESTROY};
	enum PreviewEvent {ON_CREATE, ON_PAUSE, ON_CLEAR_PREVIEW_DATA};

	/**
	 * Assigned from the layout in onCreate; the camera error dialog also uses it as the anchor for
	 * the add-photo popup.
	 */
	public static View importButton      = null;
	public static RelativeLayout takeVideoButton = null;

	public static TakePictureBtn takePictureButton;

	public static int screenWidth;
	public static int screenHeight;

	public static CameraActivity instance          = null;
	public static SeekBar        seekBar;
	public static View previousFilterButton;
	public static View nextFilterButton;

	/**
	 * Read in startCamera to pick the facing and the preview rotation; onCreate resets it to false
	 * and startCamera clears it when CameraUtil.isCameraSupported() reports false.
	 */
	public static boolean previewStarted;
	public static boolean frontCameraActive;

	public static float unusedOffset    = 0;
	public static boolean unusedFlag    = false;
	public static float aspectRatio     = 0;

	InterstitialAd interstitialAd;

	public static volatile PreviewEvent      pendingPreviewEvent  = null;
	public static volatile LifecycleEvent    lifecycleEvent       = null;
	public static boolean apiLevelAtLeast18 = false;
	public static boolean apiLevelAtLeast21 = false;
	public static FirstViewLayer firstViewLayer;

	CameraController cameraController = new CameraController();
	SettingsHelper   settingsHelper   = new SettingsHelper();

	public static Camera camera;
	public static Camera.Size previewSize;
	public static Camera.Size pictureSize;

	public static FilterRenderer filterRenderer;
	public static int surfaceWidth;
	public static int surfaceHeight;
	public static float centerX;
	public static float centerY;
	/**
	 * Null until a camera has opened once; showMainPopup returns early while it is null.
	 */
	public static Camera.Parameters cameraParameters;
	public static ProgressDialog progressDialog;

	/**
	 * Records the surface size and its centre, then reopens the camera without the error dialog on
	 * a first failure. For a 1080x1920 surface the centre is (540, 960) and the aspect ratio is
	 * 0.5625.
	 */
	private void onSurfaceSizeChanged(SurfaceTexture surface, int width, int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;

		centerX = surfaceWidth / 2.0f;
		centerY = surfaceHeight / 2.0f;
		aspectRatio = (float) surfaceWidth / (float) surfaceHeight;

		startCamera(surface, false);
	}

	/**
	 * Builds the settings popup from the current camera parameters. The code assumes the flash
	 * entry is menu item 0.
	 */
	private void showMainPopup(View anchor)
	{
		if (cameraParameters == null)
		{
			return;
		}

		PopupMenu popup = new PopupMenu(this, anchor);
		popup.inflate(R.menu.main_settings_popup);

		// A null flash mode means the camera reports no flash, so the flash entry is removed
		// instead of labelled.
		boolean flashSupported = cameraParameters.getFlashMode() != null;

		if (flashSupported)
		{
			// Any mode not matched below, such as off, keeps the "flash off" icon and title.
			int imgRes = R.drawable.ic_flash_off;
			int title  = R.string.flash_off;

			String flashMode = cameraParameters.getFlashMode();

			// show the current flash mode on the flash item
			if (flashMode.contentEquals(Camera.Parameters.FLASH_MODE_ON))
			{
				imgRes = R.drawable.ic_flash_on;
				title = R.string.flash_on;
			}
			else if (flashMode.contentEquals(Camera.Parameters.FLASH_MODE_AUTO))
			{
				imgRes = R.drawable.ic_flash_auto;
				title = R.string.flash_auto;
			}
			else if (flashMode.contentEquals(Camera.Parameters.FLASH_MODE_TORCH))
			{
				imgRes = R.drawable.ic_highlight;
				title = R.string.flash_torch;
			}

			popup.getMenu().getItem(0).setIcon(imgRes);
			popup.getMenu().getItem(0).setTitle(title);
		}
		else
		{
			popup.getMenu().removeItem(R.id.flash_btn);
		}

		MenuHelper.forceShowIcons(popup);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.change_camera_btn:
						// The toggled facing is passed to SettingsHelper. The camera is then fully
						// released and reopened, so the new facing takes effect.
						SettingsHelper.setFrontCamera(! frontCameraActive);
						releaseCamera();
						startCamera(null, false);
						return true;

					case R.id.camera_settings_btn:
						settingsHelper.createSettingsDialog(CameraActivity.this).show();
						return true;

					case R.id.flash_btn:
						CameraUtil.toggleFlash();
						return true;

					case R.id.clear_background:
						clearBackgroundColor();
						return true;

					case R.id.background_color_select:
						pickBackgroundColor();
						return true;

					default:
						return false;
				}
			}
		});

		popup.show();
	}

	private void showAddPhotoPopup(final View anchor)
	{
		PopupMenu popup = new PopupMenu(this, anchor);
		popup.inflate(R.menu.add_photo_popup);

		MenuHelper.forceShowIcons(popup);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.take_the_photo:
						// CropActivity reads the static source, so it must be set before
						// startActivity.
						CropActivity.source = CropActivity.Source.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_CAMERA;
						startActivity(new Intent(CameraActivity.this, CropActivity.class));
						// The ad is shown right after CropActivity is started, so it appears over
						// the new screen.
						showInterstitialAd();
						return true;

					case R.id.import_from_gallery:
						CropActivity.source = CropActivity.Source.CAME_FROM_CAMERA_ACTIVITY_FOR_OPEN_GALLERY;
						startActivity(new Intent(CameraActivity.this, CropActivity.class));
						showInterstitialAd();
						return true;

					default:
						return false;
				}
			}
		});

		popup.show();
	}

	/** Reads screen size to {@link #screenWidth} and {@link #screenHeight} */
	private void readScreenSize()
	{
		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		screenWidth = size.x;
		screenHeight = size.y;
	}

	/**
	 * Tries once more after one second on the main looper, this time with tryAgainOnException set.
	 * A second failure therefore shows the error dialog instead of scheduling endless retries.
	 */
	private void retryCameraLater()
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				startCamera(null, true);
			}
		}, 1000);
	}

	/**
	 * Can be reached from the AsyncTask's background thread, so the dialog is posted to the UI
	 * thread. "Try again" restarts the camera in dialog mode, which brings the dialog back on
	 * every further failure. "Cancel" offers photo import instead.
	 */
	private void showCameraErrorDialog()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				ConfirmDialog.show(CameraActivity.this,
						R.string.camera_open_error_title,
						R.string.camera_open_error_message,
						R.string.try_again,
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								startCamera(null, true);
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showAddPhotoPopup(importButton);
							}
						}
				);
			}
		});
	}

	/**
	 * Must run after onCreate has looked up the static views and initialised the controller's
	 * filters. Otherwise the listeners are set on null references.
	 */
	private void bindViewListeners()
	{
		//set listener
		seekBar.setOnSeekBarChangeListener(cameraController);

		takeVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				showMainPopup(v);
				showInterstitialAd();
			}
		});

		nextFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// After switching filters, the seek bar is bound to the newly current filter so it
				// controls that filter's value.
				cameraController.attachFilterController(filterRenderer);
				cameraController.currentFilter.setSeekBar(seekBar);
			}
		});

		previousFilterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				cameraController.attachPreviousFilterController(filterRenderer);
				cameraController.currentFilter.setSeekBar(seekBar);
			}
		});

		takePictureButton.setFinishTouchListener(new TakePictureBtn.FinishTouchListener() {
			@Override
			public void onFinishTouch()
			{
				// The capture is posted 100 ms later on the looper of the thread that receives the
				// touch.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						CameraUtil.takePicture();
					}
				}, 100);
			}
		});

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				showAddPhotoPopup(v);
				showInterstitialAd();
			}
		});
	}

	/**
	 * The toast only warns when the colour is unchanged. The colour is still stored, saved under
	 * "bcg color" and pushed to the current filter.
	 */
	private void applyBackgroundColor(int color)
	{
		if (color == ShareImageActivity.backgroundColor)
			ToastUtil.show(this, R.string.color_already_selected, Toast.LENGTH_SHORT);

		ShareImageActivity.backgroundColor = color;
		AppSettings.saveInt(ShareImageActivity.backgroundColor, "bcg color");
		CameraController.currentFilter.setBackgroundColor(ShareImageActivity.backgroundColor);
	}

	private void clearBackgroundColor()
	{
		// Color.TRANSPARENT is 0, so clearing saves 0 under the same key that applyBackgroundColor
		// uses.
		if (ShareImageActivity.backgroundColor == Color.TRANSPARENT)
			ToastUtil.show(this, R.string.color_already_selected, Toast.LENGTH_SHORT);

		ShareImageActivity.backgroundColor = Color.TRANSPARENT;
		AppSettings.saveInt(ShareImageActivity.backgroundColor, "bcg color");
		CameraController.currentFilter.setBackgroundColor(ShareImageActivity.backgroundColor);
	}

	private void pickBackgroundColor()
	{
		AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, ShareImageActivity.backgroundColor, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onCancel(AmbilWarnaDialog dialog)
			{
				//Canceled
			}

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color)
			{
				applyBackgroundColor(color);
			}
		});

		colorPicker.show();
	}

	/**
	 * The ad unit id comes from a string resource. Reloading in onAdClosed means a fresh ad is
	 * requested after each one is dismissed.
	 */
	private InterstitialAd createInterstitialAd()
	{
		InterstitialAd interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admob_int));
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() { }

			@Override
			public void onAdFailedToLoad(int errorCode) { }

			@Override
			public void onAdClosed()
			{
				loadInterstitialAd();
			}
		});

		return interstitialAd;
	}

	/**
	 * Needs interstitialAd to be assigned, so onCreate calls createInterstitialAd first.
	 */
	private void loadInterstitialAd()
	{
		AdRequest interstitialAdRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(interstitialAdRequest);
	}

	/**
	 * The steps follow the android.hardware.Camera teardown order: drop the buffer callback, stop
	 * the preview, then release. If any step throws, the exception is only logged and camera keeps
	 * its reference.
	 */
	public void releaseCamera()
	{

		if (camera != null)
		{
			try
			{
				camera.setPreviewCallbackWithBuffer(null);
				camera.stopPreview();
				camera.release();

				camera = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.d("TEST", "release Camera Exception");
			}
		}
	}

	public void startCamera(final SurfaceTexture surface, final boolean tryAgainOnException)
	{
		Log.e("TEST", "start camera init2");
		// Any camera still held is released first, because Camera.open fails while the device is
		// held.
		releaseCamera();
		// The front-camera fallback comes before the id is chosen, so the camera opened and the
		// values later passed to the renderer agree.
		if (frontCameraActive && ! CameraUtil.isCameraSupported())
			frontCameraActive = false;

		int cameraId = CameraUtil.findCameraId(frontCameraActive ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

		try
		{
			camera = Camera.open(cameraId);

			if (camera == null)
				throw new RuntimeException("Default camera not available");

			cameraParameters = camera.getParameters();
			CameraUtil.configureParameters(cameraParameters);
			camera.setParameters(cameraParameters);
			cameraController.startPreview(camera, this, pictureSize);

			// Maps display rotation to preview rotation. ROTATION_0 gives 270 for the front camera
			// and 90 for the back; ROTATION_90 gives 0. ROTATION_180 and ROTATION_270 take the
			// ROTATION_0 branch.
			int rotation = Surface.ROTATION_0;
			Display display = getWindowManager().getDefaultDisplay();
			if(Surface.ROTATION_90 == display.getRotation()) rotation = Surface.ROTATION_90;

			// the preview needs no extra rotation when the display is turned by 90 degrees
			rotation = rotation==Surface.ROTATION_0 ? frontCameraActive ? 270 : 90 : 0;
			filterRenderer.configure(camera, rotation, frontCameraActive, false);

			// Runs when the filter constants are ready. Each time it builds a fresh FilterController
			// for the current filter and clears its dirty flag before the renderer is configured
			// with it.
			filterRenderer.constants.setCallback(new FilterConstants.Callback()
			{
				@Override
				public void onReady()
				{
					filterRenderer.constants.init();
					cameraController.filterController = new FilterController(cameraController.currentFilter);
					if (cameraController.currentFilter.dirty)
						cameraController.currentFilter.setDirty(false);
					filterRenderer.configureFilter(cameraController.currentFilter);
					cameraController.currentFilter.setSeekBar(seekBar);
				}
			});
			Log.e("TEST", "end camera init2");

			// Processing and the preview start on the thread-pool executor, off the UI thread.
			// Exceptions are caught inside doInBackground, so onPostExecute still runs after a
			// failure and dismisses the progress dialog.
			new AsyncTask<SurfaceTexture, Void, Void>()
			{
				protected Void doInBackground(SurfaceTexture... surfaceTextures)
				{
					try
					{
						cameraController.startProcessing();
						camera.startPreview();
						Log.e("TEST", "after start preview");
					}
					catch (Exception e)
					{
						Log.e("TEST", "Error in start preview task !");
						e.printStackTrace();
						releaseCamera();
						cameraController.stopProcessing();

						if (tryAgainOnException)
							showCameraErrorDialog();
						else
							retryCameraLater();
					}

					return null;
				}

				protected void onPreviewStarted(Void v)
				{
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
					});
				}

				@Override
				protected void onPostExecute(Void v)
				{
					onPreviewStarted(v);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, surface);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseCamera();
			cameraController.stopProcessing();

			if (tryAgainOnException)
				showCameraErrorDialog();
			else
				retryCameraLater();
		}
	}

	public void showInterstitialAd()
	{
		// Shows the ad only when one has finished loading; otherwise the call does nothing.
		if (interstitialAd != null && interstitialAd.isLoaded())
		{
			interstitialAd.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.e("TEST", "onCreate (CameraActivity)");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Check OS API level.
		apiLevelAtLeast21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		apiLevelAtLeast18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		readScreenSize();
		// instance is assigned before the progress dialog is built with it and before any camera
		// task can call instance.runOnUiThread.
		instance = this;
		frontCameraActive = false;
		setContentView(R.layout.camera);
		settingsHelper.init(this);
		progressDialog = new ProgressDialog(instance);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage(getResources().getString(R.string.loading));

		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		//buttons
		takePictureButton = (TakePictureBtn) findViewById(R.id.take_picture_btn);
		importButton = findViewById(R.id.import_btn);
		nextFilterButton = findViewById(R.id.to_next_filter);
		previousFilterButton = findViewById(R.id.to_previous_filter);
		takeVideoButton = (RelativeLayout) findViewById(R.id.take_video_btn);

		if (! apiLevelAtLeast18)
			takeVideoButton.setVisibility(View.INVISIBLE);

		firstViewLayer = (FirstViewLayer) findViewById(R.id.first_view_layer);
		// Renderer, shader and controller filters are set up before bindViewListeners, whose click
		// handlers use filterRenderer and the controller's current filter.
		filterRenderer = new FilterRenderer(this);
		ShaderFilter.loadShader(R.drawable.sketch, this);
		filterRenderer.attachView((GLSurfaceView)findViewById(R.id.OpenGL_filter_view));
		cameraController.initialize(this);
		cameraController.initFilters();
		bindViewListeners();

		//init admob fullscreen
		MobileAds.initialize(getApplicationContext(), getString(R.string.adid));
		interstitialAd = createInterstitialAd();
		loadInterstitialAd();
	}

	@Override
	protected void onDestroy()
	{
		Log.e("TEST", "onDestroy (CameraActivity)");
		// Filters are released before super.onDestroy, and processing afterwards.
		cameraController.releaseFilters();
		super.onDestroy();

		if (cameraController != null)
			cameraController.releaseProcessing();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key press cancels the toast ToastUtil is showing, then default key handling runs.
		ToastUtil.cancel();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.e("TEST", "onPause (CameraActivity)");
		// stopProcessing releases the camera, so other apps can use it. onResume calls startCamera,
		// which opens it again.
		cameraController.stopProcessing();

		// The dialog is dismissed if it is still showing when the screen is paused.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Each return to this screen clears ShareImageActivity's cached bitmaps and reopens the
		// camera without the error dialog on a first failure.
		ShareImageActivity.clearCachedBitmaps();
		Log.e("TEST", "onResume (CameraActivity)");
		ScreenUtil.applyWindowFlags();
		startCamera(null, false);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		onSurfaceSizeChanged(surface, width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		// Returning false tells TextureView that this listener takes over releasing the
		// SurfaceTexture.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		// Null surfaces are ignored, so only a real surface triggers a camera restart.
		if (surface != null)
			onSurfaceSizeChanged(surface, width, height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}
