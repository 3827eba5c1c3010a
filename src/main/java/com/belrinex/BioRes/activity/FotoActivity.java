/*
 * Takes one or more photos with a camera the user picks through the camera2 API and writes each
 * JPEG to the files passed in EXTRA_FILES, reporting the outcome as a result code. onCreate lists
 * the camera ids in the spinner and picks the starting camera. onResume starts a handler thread
 * and calls openCam once the texture is available. openCam's onOpened creates the ImageReader, and
 * createSession starts a repeating preview. The capture button sends a still request to the
 * reader. onImageAvailable saves the image on the camera thread, advances foto_index and finishes
 * with RESULT_OK after the last file. onPause closes the camera, then stops the thread.
 */
package com.belrinex.BioRes.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.FS_Utility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.view.AutoFitTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;

/**
 *
 * used to make foto's with different devices
 * 
 */
@TargetApi(21)
public class FotoActivity extends BaseActivity implements View.OnClickListener, DialogInterface.OnClickListener,
	TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener, Thread.UncaughtExceptionHandler,
	AdapterView.OnItemSelectedListener {

    /**
     * a {@link CameraManager} instance
     */
    private CameraManager cameraManager;
    /**
     * Holds one label per camera id, "1", "2" and so on, in the same order as camIDs, so a spinner
     * position is also an index into camIDs.
     */
    private ArrayAdapter<String> camsAdapter;

    /**
     * Index into camIDs of the camera in use; it is also put into the result intent as
     * RESULT_EXTRA_CAM_USED with the first photo.
     */
    private byte activeCamIndex = 0;
    /** holds a {@link CameraDevice} instance */
    CameraDevice cam = null;
    /** an {@link ImageReader} instance */
    ImageReader reader;

    /**
     * Handler of the "cam" thread; it is null between stopThread and the next startThread, and
     * onOpened relies on that to tell that the activity has paused.
     */
    Handler handler;
    HandlerThread thread;

    /** a {@link TextView} instance*/
    TextView label = null;

    /**
     * Stays empty if loadList fails, so onCreate then finishes with RESULT_NO_CAMS_FOUND as well.
     */
    private String[] camIDs = new String[0];

    /**
     * Zero-based index into the EXTRA_FILES array of the file that the next image is written to.
     */
    byte foto_index = 0;

    AutoFitTextureView texture;
    Spinner spinner;

    /**
     * Set only in onConfigured; capture clicks are ignored while it is null.
     */
    CameraCaptureSession session = null;

    /**
     * The extra must hold a File[]; its length is the number of photos taken before the activity
     * finishes with RESULT_OK.
     */
    public static final String EXTRA_FILES = "files";
    public static final String RESULT_EXTRA_CAM_USED = "camUsed";

    /**
     * Failure codes passed to setResult before finish, next to the platform's RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final byte RESULT_NO_CAMS_FOUND = 1,
	RESULT_EXCEPTION = 2,
	RESULT_CAM_DISABLED_OR_DISCONNECTED = 3,
	RESULT_CONFIG_FAILED = 4,
	RESULT_FOTO_FAILED = 5;

    /**
     * Largest preview output size of the active camera, or null if it has no stream map;
     * configureTransform does nothing while it is null.
     */
    Size previewSize = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	IO_Util.setAllowedOrientations(this);

	DebugUtility.log(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)?
		"usb cam supported"
		:"usb cam not supported");

	camsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);

	cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
	//populate the spinner
	loadList();
	if (camIDs.length == 0) {
	    setResult(RESULT_NO_CAMS_FOUND, getIntent());
	    finish();
	    return;
	}
	// The saved camera is restored only for SELF and QUICK tests, and only if that index still
	// exists; for example, lastCam 2 with two cameras keeps index 0.
	if (camIDs.length > Config.lastCam && (getTestType() == TestType.SELF || getTestType() == TestType.QUICK)) {
	    activeCamIndex = Config.lastCam;
	}
	setContentView(R.layout.activity_foto);
	spinner = (Spinner) findViewById(R.id.cam_spinner);
	spinner.setAdapter(camsAdapter);
	spinner.setSelection(activeCamIndex);
	label = (TextView) findViewById(R.id.tv_foto_label);

	// With several files the label counts photos from "1. "; with one file it shows the user and
	// database list in a group test, or is hidden otherwise.
	File[] files = (File[]) getIntent().getExtras().get(EXTRA_FILES);

	if (files.length > 1) {
	    label.setText("" + (foto_index + 1) + ". " + getString(R.string.picture));
	} else {
	    if (getTestType() == TestType.GROUP) {
		String text = DataSingleton.get().currentUser.getFirstname() + " " + DataSingleton.get().currentUser.getLastname()
			+ " (" + IO_Util.generateDBNameList(DataSingleton.get().getDBs(), getTestType(), getIntent().getShortExtra(TestActivity.EXTRA_TEST_INDEX, (short) -1))
			+ ")";
		label.setText(text);
	    } else {
		label.setVisibility(View.GONE);
	    }
	}

	findViewById(R.id.button_capture).setOnClickListener(this);

	texture = (AutoFitTextureView) findViewById(R.id.camera_preview);
    }

    @Override
    protected void onResume() {
	super.onResume();
	//starts a new thread and sets up the cameraListeners etc.
	startThread();

	//if the texture is available
	if (texture.isAvailable()) {
	    DebugUtility.log("texture size", texture.getWidth() + "x" + texture.getHeight());
	    //open the camera
	    openCam();
	} else {
	    //set the SurfaceTextureListener to 'this' (=onSurfaceTextureAvailable() is called)
	    texture.setSurfaceTextureListener(this);
	}
	// The listener is attached last here and removed first in onPause, so a camera switch only
	// happens while the thread and handler exist.
	spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
	// Groups of two or more members ask whether to cancel the whole batch
	// (PhotoActivity.RESULT_BATCH_CANCELLED) or only this user (RESULT_CANCELED); "proceed" just
	// closes the dialog.
	if (getTestType() == TestType.GROUP && DataSingleton.get().currentGroup.getMemberCount() >= 2) {
	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    if (which == AlertDialog.BUTTON_POSITIVE) {
			// cancels the whole batch
			setResult(PhotoActivity.RESULT_BATCH_CANCELLED, getIntent());
		    } else {
			setResult(RESULT_CANCELED, getIntent());
		    }
		    finish();
		}
	    };
	    new AlertDialog.Builder(this)
		    .setCancelable(true)
		    .setNegativeButton(R.string.proceed, null)
		    .setMessage(R.string.batch_or_user)
		    .setPositiveButton(R.string.cancel_batch, listener)
		    .setNeutralButton(R.string.cancel_user, listener)
		    .show();
	} else
	    super.onBackPressed();
    }

    @Override
    protected void onPause() {
	spinner.setOnItemSelectedListener(null);
	//closes this cam
	closeCam();
	// The thread stops only after the camera is closed, because camera and reader callbacks are
	// posted to its handler.
	stopThread();
	super.onPause();
    }

    /**
     * closes the active {@link CameraDevice cam}
     */
    void closeCam() {
	// The session is closed before the device, and both fields are cleared so capture clicks are
	// ignored; with no open camera this does nothing.
	if (cam != null) {
	    if (session != null) {
		session.close();
	    }
	    cam.close();
	    cam = null;
	    session = null;
	}
    }

    /**
     * starts the {@link HandlerThread}, sets up the Listeners and {@link Handler}
     */
    void startThread() {
	thread = new HandlerThread("cam");
	thread.start();
	handler = new Handler(thread.getLooper());
	// Exceptions thrown on the camera thread, such as the RuntimeException from ImageSaver, reach
	// uncaughtException, which finishes with RESULT_EXCEPTION.
	thread.setUncaughtExceptionHandler(this);
    }

    /**
     * stops the {@link HandlerThread} thread
     */
    void stopThread() {
	// quitSafely lets messages already queued, such as a pending ImageSaver, run before the looper
	// exits; join then waits for the thread to end.
	thread.quitSafely();
	try {
	    thread.join();
	    thread = null;
	    handler = null;
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onClick(View v) {
	//the capture button
	switch (v.getId()) {
	case R.id.button_capture:
	    // Nothing to capture with until the camera is open and its session configured.
	    if (cam == null || session == null)
		break;
	    try {
		// The still request targets only the reader's surface, so the JPEG arrives in
		// onImageAvailable while the repeating preview request keeps running.
		CaptureRequest.Builder builder = cam.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
		builder.addTarget(reader.getSurface());
		session.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {

		    @Override
		    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			super.onCaptureFailed(session, request, failure);
			setResult(RESULT_FOTO_FAILED, getIntent());
			finish();
		    }

		}, handler);
	    } catch (CameraAccessException e) {
		e.printStackTrace();
		setResult(RESULT_EXCEPTION, getIntent());
		DebugUtility.logException(e);
		finish();
	    }
	    break;

	default:
	    break;
	}
    }

    /**
     * gets the ids of the attached {@link CameraDevice}s and populates the Spinner
     */
    private void loadList() {
	try {
	    // The order of the ids fixes the spinner positions; labels are the position plus one.
	    camIDs = cameraManager.getCameraIdList();
	    camsAdapter.clear();
	    for (short s = 0; s < camIDs.length; s++) {
		camsAdapter.add(Short.toString((short) (s + 1)));
	    }
	    camsAdapter.notifyDataSetChanged();
	} catch (CameraAccessException e) {
	    e.printStackTrace();
	    setResult(RESULT_EXCEPTION, getIntent());
	    DebugUtility.logException(e);
	    finish();
	}
    }

    /**
     * With preview true, returns the SurfaceTexture output size with the largest area. Otherwise
     * the first pass over the JPEG sizes tracks the largest area and stops at the first size above
     * 1,900,000 pixels, and the second pass keeps the smallest size above that limit. For example,
     * from 4000x3000, 1920x1080 and 1280x720 it picks 1920x1080 (about 2.07 million pixels); from
     * 1280x720 and 640x480 it picks 1280x720. Returns null if the camera has no stream map or
     * cannot be accessed.
     */
    Size getBestCameraResolution(boolean preview) {
	try {
	    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camIDs[activeCamIndex]);
	    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
	    if (map == null) {
		return null;
	    } else {
		if (preview) {
		    Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
		    DebugUtility.log("previews", Arrays.asList(sizes).toString());
		    return Collections.max(Arrays.asList(sizes), new Comparator<Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
			    return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
			}
		    });
		} else {
		    Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
		    short bestFoto = 0, closest = 0;
		    boolean closestFound = false;
		    for (short i = 0; i < sizes.length; i++) {
			if (sizes[i].getWidth() * sizes[i].getHeight() > 1900000) {
			    closestFound = true;
			    closest = i;
			    break;
			}
			if (sizes[i].getWidth() * sizes[i].getHeight() > sizes[bestFoto].getWidth() * sizes[bestFoto].getHeight()) {
			    bestFoto = i;
			}
		    }
		    if (!closestFound) {
			return sizes[bestFoto];
		    } else {
			for (short i = 0; i < sizes.length; i++) {
			    DebugUtility.log("foto size", sizes[i].getWidth() + "x" + sizes[i].getHeight());
			    if (sizes[i].getWidth() * sizes[i].getHeight() > 1900000 && sizes[i].getWidth() * sizes[i].getHeight() < sizes[closest].getWidth() * sizes[closest].getHeight()) {
				closest = i;
			    }
			}
			return sizes[closest];
		    }
		}
	    }
	} catch (CameraAccessException e) {
	    e.printStackTrace();
	    DebugUtility.logException(e);
	}
	return null;
    }

    /**
     * Turns the preview against the display rotation. For 90 and 270 degrees it first maps the
     * view onto the buffer rectangle, whose width and height are swapped and which is centred on
     * the view. It then scales by the larger of the two view-to-preview ratios, so the preview
     * fills the view. Example: a 2000x1000 view with a 1600x1200 preview gives scale
     * max(1000/1200, 2000/1600) = 1.25.
     */
    private void configureTransform(float viewWidth, float viewHeight) {
	if (null == texture || null == previewSize) {
	    DebugUtility.log("can't transform");
	    return;
	}
	DebugUtility.log("trans width", previewSize.getWidth() + " -> " + viewWidth);
	DebugUtility.log("trans height", previewSize.getHeight() + " -> " + viewHeight);
	int rotation = getWindowManager().getDefaultDisplay().getRotation();
	int finalRotation;
	// Each display rotation maps to its negative angle; at 180 degrees the preview is only turned,
	// not rescaled.
	switch (rotation) {
	case Surface.ROTATION_0:
	    finalRotation = 0;
	    break;
	case Surface.ROTATION_90:
	    finalRotation = -90;
	    break;
	case Surface.ROTATION_180:
	    finalRotation = -180;
	    break;
	case Surface.ROTATION_270:
	    finalRotation = -270;
	    break;
	default:
	    finalRotation = 0;
	}
	Matrix matrix = new Matrix();
	RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
	RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
	float centerX = viewRect.centerX();
	float centerY = viewRect.centerY();
	if (Math.abs(finalRotation) % 180 > 0) {
	    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
	    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
	    float scale = Math.max(viewHeight / previewSize.getHeight(),
		    viewWidth / previewSize.getWidth());
	    matrix.postScale(scale, scale, centerX, centerY);
	}
	matrix.postRotate(finalRotation, centerX, centerY);
	texture.setTransform(matrix);
    }

    /**
     * opens the {@link #activeCamIndex active camera device}
     */
    void openCam() {
	DebugUtility.log("lifecycle", "openCam");
	// previewSize is set before the camera opens. For 90 and 270 degrees the aspect ratio is given
	// with width and height swapped.
	previewSize = getBestCameraResolution(true);
	if (previewSize != null) {
	    DebugUtility.log("chosen preview size", previewSize.getWidth() + "x" + previewSize.getHeight());
	    int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    DebugUtility.log("rotation", String.valueOf(rotation));
	    switch (rotation) {
	    case Surface.ROTATION_90:
	    case Surface.ROTATION_270:
		texture.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
		break;
	    default:
		texture.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
	    }
	}
	try {
	    // With a null handler the state callbacks run on the looper of the calling thread.
	    cameraManager.openCamera(camIDs[activeCamIndex], new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {
		    // Paused before the camera opened: closeCam found nothing to close, so it is closed here.
		    if (handler == null) {
			camera.close();
			return;
		    }
		    // cam is assigned only here; capture also needs the session, which createSession sets
		    // later.
		    cam = camera;
		    //get the smallest foto resolution above 1.9 mega pixels, or the largest one if none is bigger
		    Size option = getBestCameraResolution(false);
		    DebugUtility.log("chosen foto size", option.getWidth() + "x" + option.getHeight());
		    // This size falls below 1.9 megapixels only when the camera has no larger JPEG size;
		    // the warning is shown but the camera stays in use.
		    if (option.getWidth() * option.getHeight() < 1900000) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FotoActivity.this);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.camera_too_small);
			builder.setNeutralButton(R.string.OK, null);
			builder.show();
		    }
		    // The reader of an earlier open is no longer used.
		    if (reader != null)
			reader.close();
		    // The reader holds a single image, so each image must be closed, as ImageSaver does,
		    // before the next capture can be acquired.
		    reader = ImageReader.newInstance(option.getWidth(), option.getHeight(), ImageFormat.JPEG, 1);
		    reader.setOnImageAvailableListener(FotoActivity.this, handler);
		    // The texture's SurfaceTexture must exist here, which is why openCam is called only
		    // once the texture is available.
		    final Surface preview = new Surface(texture.getSurfaceTexture());
		    try {
			createSession(camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW), camera, preview);
		    } catch (CameraAccessException | RuntimeException e) {
			e.printStackTrace();
			setResult(RESULT_EXCEPTION, getIntent());
			DebugUtility.logException(e);
			finish();
		    }
		}

		@Override
		public void onError(CameraDevice camera, int error) {
		    // The error dialog cannot be dismissed by tapping outside it. Its cancel button goes
		    // to this activity's dialog onClick and finishes; only a device error adds a retry
		    // button, which reopens the camera.
		    camera.close();
		    cam = null;
		    AlertDialog.Builder builder = new AlertDialog.Builder(FotoActivity.this);
		    builder.setCancelable(false)
			    .setTitle(R.string.error)
			    .setNegativeButton(R.string.cancel, FotoActivity.this);
		    int msg = 0;
		    switch (error) {
		    case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
			msg = R.string.cam_error;
			builder.setNeutralButton(R.string.OK, null)
				.setPositiveButton(R.string.retry, FotoActivity.this);
			break;
		    case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
			msg = R.string.cam_not_available;
			builder.setNeutralButton(R.string.OK, null);
			break;
		    case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
			msg = R.string.cam_in_use;
			builder.setNeutralButton(R.string.OK, null);
			break;
		    case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
			msg = R.string.service_error;
			break;
		    case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
			msg = R.string.cam_limit;
			break;
		    }
		    builder.setMessage(msg)
			    .show();
		}

		@Override
		public void onClosed(CameraDevice camera) {
		    super.onClosed(camera);
		    // onClosed and onDisconnected only clear cam, which is enough to make capture clicks
		    // be ignored.
		    cam = null;
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
		    cam = null;
		}
	    }, null);
	} catch (CameraAccessException e) {
	    e.printStackTrace();
	    setResult(RESULT_CAM_DISABLED_OR_DISCONNECTED, getIntent());
	    DebugUtility.logException(e);
	    finish();
	}
    }

    void createSession(final CaptureRequest.Builder reqBuilder, CameraDevice camera, final Surface preview) throws CameraAccessException {
	// Every surface a later request targets must be listed when the session is created, so the
	// reader surface is included even though the preview request does not use it.
	camera.createCaptureSession(Arrays.asList(new Surface[] { preview, reader.getSurface() }), new CameraCaptureSession.StateCallback() {

	    @Override
	    public void onConfigured(CameraCaptureSession session) {
		// The repeating request feeds only the preview; the reader receives images only from
		// capture requests.
		reqBuilder.addTarget(preview);
		CaptureRequest req = reqBuilder.build();
		FotoActivity.this.session = session;
		try {
		    session.setRepeatingRequest(req, new CameraCaptureSession.CaptureCallback() {
		    }, handler);
		} catch (CameraAccessException e) {
		    e.printStackTrace();
		    setResult(RESULT_CAM_DISABLED_OR_DISCONNECTED, getIntent());
		    DebugUtility.logException(e);
		    finish();
		}
	    }

	    @Override
	    public void onConfigureFailed(CameraCaptureSession session) {
		// On the first failure the texture's size error flag is set, a layout is requested and the
		// session is retried once. On a second failure the activity finishes with
		// RESULT_CONFIG_FAILED after saving the log output to the external file "logcat.log".
		if (!texture.isSizeError()) {
		    texture.setSizeError(true);
		    texture.requestLayout();
		    try {
			createSession(reqBuilder, camera, preview);
		    } catch (CameraAccessException e) {
			e.printStackTrace();
			setResult(RESULT_EXCEPTION, getIntent());
			DebugUtility.logException(e);
			finish();
		    }
		} else {
		    setResult(RESULT_CONFIG_FAILED, getIntent());
		    try {
			FS_Utility.filePutContentExternal(DebugUtility.getLogCat(), "logcat.log", true, FotoActivity.this);
		    } catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.error_while_saving, Toast.LENGTH_SHORT).show();
			DebugUtility.logException(e);
		    }
		    finish();
		}
	    }
	}, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	// Handles the buttons of the camera error dialog: negative cancels, positive reopens the
	// camera, and neutral has no listener.
	switch (which) {
	case DialogInterface.BUTTON_NEGATIVE:
	    finish();
	    setResult(RESULT_CANCELED, getIntent());
	    break;
	case DialogInterface.BUTTON_POSITIVE:
	    openCam();
	    break;
	}
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
	DebugUtility.log("texture available", width + "x" + height);
	//open the camera
	openCam();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	DebugUtility.log("texture size changed", width + "x" + height);
	configureTransform(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
	// Returning true lets the TextureView release the SurfaceTexture itself.
	return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    @Override
    public void onImageAvailable(ImageReader reader) {
	// Runs on the camera thread; the save is posted to the same handler, so it runs after this
	// method returns, in capture order.
	File[] files = (File[]) getIntent().getExtras().get(EXTRA_FILES);
	final File f = files[foto_index];
	handler.post(new ImageSaver(reader.acquireLatestImage(), f));
	if (foto_index == 0) {
	    getIntent().putExtra(RESULT_EXTRA_CAM_USED, activeCamIndex);
	}

	// foto_index is incremented here on the camera thread, so the next image goes to the next file;
	// only the label is updated on the UI thread.
	if (foto_index < files.length - 1) {
	    //increment foto_index and update the label
	    foto_index++;
	    runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    label.setText((foto_index + 1) + ". "
			    + FotoActivity.this.getString(R.string.picture));
		}
	    });
	} else {
	    // With three files, images at indices 0 and 1 advance the counter, and the third finishes
	    // with RESULT_OK.
	    setResult(RESULT_OK, getIntent());
	    finish();
	}
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
	ex.printStackTrace();
	setResult(RESULT_EXCEPTION, getIntent());
	finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	// Selecting the camera already in use does nothing, so the spinner's initial selection does
	// not reopen the camera.
	if (activeCamIndex != position) {
	    closeCam();
	    activeCamIndex = (byte) position;
	    // The choice is saved only for SELF and QUICK tests, matching the restore in onCreate; a
	    // failed save only shows a toast and the switch goes on.
	    if (getTestType() == TestType.SELF || getTestType() == TestType.QUICK) {
		Config.lastCam = activeCamIndex;
		try {
		    IO_Util.saveConfig(FotoActivity.this);
		} catch (JSONException | IOException e) {
		    e.printStackTrace();
		    Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
		    DebugUtility.logException(e);
		}
	    }
	    openCam();
	    // openCam replaces previewSize before it returns, so the transform already uses the new
	    // camera's preview size.
	    configureTransform(texture.getWidth(), texture.getHeight());
	}
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Copies the first plane of the JPEG image to the target file. A write failure is rethrown as
     * a RuntimeException, which the thread's uncaught handler turns into RESULT_EXCEPTION.
     */
    private static class ImageSaver implements Runnable {
	/**
	 * The JPEG image
	 */
	private final Image mImage;
	/**
	 * The file we save the image into.
	 */
	private final File mFile;

	public ImageSaver(Image image, File file) {
	    mImage = image;
	    mFile = file;
	}

	@Override
	public void run() {
	    ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
	    byte[] bytes = new byte[buffer.remaining()];
	    buffer.get(bytes);
	    FileOutputStream output = null;
	    try {
		output = new FileOutputStream(mFile);
		output.write(bytes);
	    } catch (IOException e) {
		e.printStackTrace();
		DebugUtility.logException(e);
		throw new RuntimeException("IOException: " + e.getMessage());
	    } finally {
		// The image is closed even when writing fails, which frees the reader's only slot for the
		// next capture.
		mImage.close();
		if (null != output) {
		    try {
			output.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		}
	    }
	}

    }
}
