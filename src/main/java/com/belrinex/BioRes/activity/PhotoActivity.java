/*
 * Shows a live camera preview and captures one JPEG into each File passed in the intent, in order,
 * then finishes with RESULT_OK or one of the negative result codes declared below. The constructor
 * measures the best picture sizes into static Const fields. onResume opens the camera on a
 * background thread through startCam and openCam, which apply those sizes, a matching preview size
 * and the display rotation, then attach a CameraPreview to the frame. The capture button leads to
 * onPictureTaken, which writes the file and either advances to the next file or finishes. The cam
 * field is shared by the UI, opening and autofocus threads, and startCam and stopCam are
 * synchronized on the activity.
 */
package com.belrinex.BioRes.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrinex.BioRes.Const;
import com.belrinex.BioRes.R;
import com.belrinex.BioRes.model.Config;
import com.belrinex.BioRes.model.DataSingleton;
import com.belrinex.BioRes.model.TestType;
import com.belrinex.BioRes.services.RotationListener;
import com.belrinex.BioRes.utils.AsyncToast;
import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;
import com.belrinex.BioRes.utils.Modules;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class PhotoActivity extends BaseActivity implements View.OnClickListener, PictureCallback, DialogInterface.OnClickListener {
	
	/**
	 * Null whenever no camera is held; the autofocus loop in CameraPreview stops once this is
	 * null.
	 */
	private Camera cam = null;
	private CameraPreview preview = null;
	private FrameLayout frame;
	
	private TextView label = null;
	/**
	 * Index into the intent's File array of the photo to take next; kept across recreation through
	 * onSaveInstanceState.
	 */
	private byte foto_index = 0;
	private RotationListener rot;
	/**
	 * True while the back camera is, or will be, in use; openCam sets it to match the camera it
	 * actually opened.
	 */
	private boolean isBackCam = true;
	/** Set in onResume and cleared by stopCam; startCam opens the camera only while it is set. */
	private boolean resumed = false;
	
	/**
	 * Negative result codes passed to setResult so the caller can tell failures apart from
	 * RESULT_OK and RESULT_CANCELED.
	 */
	public static final byte RESULT_FLAWED_IMAGE = -2;
	public static final byte RESULT_OTHER_ERROR = -3;
	public static final byte RESULT_BATCH_CANCELLED = -4;
	
	 /**
	  * Defaults only; surfaceCreated overwrites both with the current camera's preview size, and
	  * the values are shared by every instance.
	  */
	 static float PREVIEW_WIDTH = 640f, PREVIEW_HEIGHT = 480f;
	
	/**
	 * Measures picture sizes once per instance so openCam can apply them; the second camera is
	 * measured only when the device reports more than one. Any failure is just logged, which
	 * leaves the Const sizes as they were, and openCam then skips setting sizes while a width is 0
	 * or less.
	 */
	public PhotoActivity() {
		super();
		
		try {
			Size s = getBestCameraResolution((byte)0);
			Const.BEST_RESOLUTION_BACK_WIDTH = (short) s.width;
			Const.BEST_RESOLUTION_BACK_HEIGHT = (short) s.height;
			
			if (Camera.getNumberOfCameras() > 1){
				s = getBestCameraResolution((byte)1);
				Const.BEST_RESOLUTION_FRONT_WIDTH = (short) s.width;
				Const.BEST_RESOLUTION_FRONT_HEIGHT = (short) s.height;
			}
			
		} catch (Exception ex) {
			DebugUtility.logException(ex);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        IO_Util.setAllowedOrientations(this);
        
        // A half turn of the device reopens the same camera so openCam can recompute the display
        // angle.
        rot = new RotationListener(this) {
			
			@Override
			public void on180Turn() {
				restartCamera(false);
			}
		};
		
		// A restored instance keeps its camera and photo index; a fresh one uses the last camera
		// saved in Config for this test type, where 0 means back.
		if(savedInstanceState != null) {
			isBackCam = savedInstanceState.getBoolean("back");
			foto_index = savedInstanceState.getByte("index");
		} 
		else {
			if (getTestType() == TestType.GROUP)
				isBackCam = (Config.lastBatchCam == 0);
			else if (getTestType() == TestType.SELF || getTestType() == TestType.QUICK)
				isBackCam = (Config.lastCam == 0);
		}
		
        setContentView(R.layout.activity_photo);
        
        frame = (FrameLayout) findViewById(R.id.camera_preview);
        label = (TextView) findViewById(R.id.tv_foto_label);
        
        // With several files the label counts the photos from 1; with one file, group tests show
        // user, database names and progress, and other tests hide the label.
        File[] files = (File[]) getIntent().getExtras().get(FotoActivity.EXTRA_FILES);
        if (files.length>1)
        	label.setText((foto_index+1)+". "+getString(R.string.picture));
        else {
        	if (getTestType() == TestType.GROUP) { 
        		short testIndex = getIntent().getShortExtra(TestActivity.EXTRA_TEST_INDEX, (short) -1);
            	// Position of this test among all tests in the current batch, for example
            	// autoSubTestIndex 2 and testIndex 0 give 3.
            	short index = (short) (DataSingleton.get().autoSubTestIndex+testIndex+1);
            	short size = (short) (DataSingleton.get().batches[DataSingleton.get().currentBatch].getDBs().length + DataSingleton.get().autoSubTests.size()); 
    			String display = DataSingleton.get().currentUser.getFirstname() + " "+ DataSingleton.get().currentUser.getLastname()+" ("+IO_Util.generateDBNameList(DataSingleton.get().getDBs(), getTestType(), testIndex) +") "+index+"/"+size;
            	label.setText(display);
        	} else
        		label.setVisibility(View.GONE);
        }
            
        // The switch button is hidden on single-camera devices, and the preview-turn button is
        // shown only in debug builds.
        findViewById(R.id.button_capture).setOnClickListener(this);
        
        if (Camera.getNumberOfCameras() > 1)
        	findViewById(R.id.btn_switch_cam).setOnClickListener(this);
        else
        	findViewById(R.id.btn_switch_cam).setVisibility(View.GONE);
        
        Button turn = (Button) findViewById(R.id.btn_turn_preview);
        if (DebugUtility.debug){
        	turn.setVisibility(View.VISIBLE);
        	turn.setOnClickListener(this);
        }
    }
    
    @Override
    protected void onPause() {
    	// The rotation listener is disabled before the camera is stopped, so a half turn cannot
    	// trigger restartCamera on a released camera.
    	rot.disable();
    	stopCam();
		super.onPause();
    }
    
    /**
     * The order is cancelAutoFocus, stopPreview, release. Setting cam to null ends the autofocus
     * loop in CameraPreview and lets startCam reopen on resume. Synchronized with startCam, so a
     * camera still being opened is released once open, and one not yet opened is not opened.
     */
    private synchronized void stopCam(){
    	resumed = false;
    	if (cam != null) {
        	cam.cancelAutoFocus();
        	cam.stopPreview();
    		cam.release();
    		cam = null;
    		preview = null;
    		frame.removeAllViews();
    	}
    }
    
    private synchronized void startCam(){
    	// Runs on the thread started in onResume; openCam takes "front", hence the negation. The
    	// preview view must be created and added on the UI thread.
    	if (resumed && cam == null && openCam(!isBackCam)) {
    		final Camera opened = cam;
    		runOnUiThread(new Runnable() {
				public void run() {
					// stopCam may have released it meanwhile.
					if (cam != opened)
						return;
					preview = new CameraPreview(PhotoActivity.this, cam);
					frame.addView(preview);
				}
			});
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Set before the thread starts so startCam sees it; if onPause runs first, stopCam clears
    	// it and startCam opens nothing.
    	resumed = true;
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					startCam();
				}
			}).start();
    }
    
    @Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// In auto-photo mode the capture button is pressed by code after 1.5 s, unless it is
		// already disabled because a capture is running.
		if (Modules.BatchTestMod.useAutoFoto(this)){
			final Button btn = (Button) findViewById(R.id.button_capture);
			btn.postDelayed(new Runnable() {
				public void run() {
					if (btn.isEnabled())
						onClick(btn);
				}
			}, 1500);
		}
	}

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_capture:
			// Stays disabled until onPictureTaken re-enables it for the next file or finishes,
			// which prevents overlapping takePicture calls.
			v.setEnabled(false);
			// Only the JPEG callback is given, so onPictureTaken receives compressed image data.
			cam.takePicture(null, null, this);
			break;
			
		case R.id.btn_turn_preview:
			// Debug-only toggle of a 180-degree preview correction for the current camera;
			// restarting applies it through openCam's angle calculation.
			if (isBackCam)
				Const.turnPreviewBack = !Const.turnPreviewBack;
			else
				Const.turnPreviewFront = !Const.turnPreviewFront;
			restartCamera(false);
			break;
			
		case R.id.btn_switch_cam:
			restartCamera(true);
			
			break;

		default:
			DebugUtility.log("Unbekannte ID!");
			break;
		}
	}
    
    /**
     * Releases the current camera and reopens either the same one (false) or the other one (true),
     * then attaches a new preview. Called from the UI thread by buttons and by the rotation
     * listener.
     */
    void restartCamera(boolean _switch){
    	cam.stopPreview();
		frame.removeAllViews();
		preview = null; 
		cam.release();
		
		switch (getTestType()) {
		case QUICK:
		case SELF:
			// Saves the camera about to be opened while isBackCam still holds the old one:
			// switching away from back, or keeping front, stores 1 (front); the other cases store
			// 0.
			Config.lastCam = (byte) (isBackCam == _switch ? 1 : 0);
			try {
				IO_Util.saveConfig(getApplicationContext());
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
			break;
		case GROUP:
			Config.lastBatchCam = (byte) (isBackCam == _switch ? 1 : 0);
			try {
				IO_Util.saveConfig(getApplicationContext());
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.error_saving_conf, Toast.LENGTH_SHORT).show();
				DebugUtility.logException(e);
			}
			break;

		default:
			break;
		}
		
		boolean opened = false;
		// With _switch the argument equals isBackCam, which asks openCam for the opposite camera.
		if (_switch)
			opened = openCam(isBackCam);
		else
			opened = openCam(!isBackCam);
		if (opened) {
			preview = new CameraPreview(PhotoActivity.this, cam);
			frame.addView(preview);
		}
    }
    
    /**
     * Opens the back camera when front is false, otherwise the front one, sets isBackCam to match
     * and applies sizes and display rotation. On failure it sets RESULT_OTHER_ERROR, shows a
     * toast, finishes the activity and returns false.
     */
    private boolean openCam(boolean front){
    	boolean res = false;
    	try {
    		if (!front) {
		    	cam = Camera.open();
		    	if (cam == null) 
		    		throw new IllegalStateException("Couldn't open camera"); 
		    	
		    	// Sizes are applied only when the constructor succeeded in measuring a positive
		    	// width.
		    	if (Const.BEST_RESOLUTION_BACK_WIDTH > 0){
			    	Camera.Parameters params = cam.getParameters();
					params.setPictureSize(Const.BEST_RESOLUTION_BACK_WIDTH, Const.BEST_RESOLUTION_BACK_HEIGHT);
					Size size = calcPreviewSize(front);
					params.setPreviewSize(size.width, size.height);
					
					cam.setParameters(params);
		    	}
				isBackCam = true;
	    	} 
    		else {
    			
    			// Warns when the front camera's best size is under 1.9 MP, but in auto-photo mode
    			// only for the first batch; the dialog must be built on the UI thread because this
    			// can run on the opening thread.
    			if (Const.BEST_RESOLUTION_FRONT_WIDTH*Const.BEST_RESOLUTION_FRONT_HEIGHT < 1900000 && 
    					Const.BEST_RESOLUTION_FRONT_WIDTH > 0 &&
    					(!Modules.BatchTestMod.useAutoFoto(this) || DataSingleton.get().currentBatch == 0)) {
    				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Builder b = new AlertDialog.Builder(PhotoActivity.this);
		    				b.setTitle(R.string.warning);
		    				b.setMessage(R.string.camera_too_small);
		    				b.setNeutralButton(R.string.OK, null);
		    				b.show();
						}
					});
    				
    			}
    			// Passes the facing constant as the camera id.
    			cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
    			
    			// If the front camera returns null, the code falls back to the back camera through
    			// a recursive call.
    			if (cam == null){
    				Toast.makeText(getApplicationContext(), R.string.couldnt_access_front_cam, Toast.LENGTH_LONG).show();
    				return openCam(false);
    			}
    			
    			isBackCam = false;
    			if (Const.BEST_RESOLUTION_FRONT_WIDTH > 0){
	    			Camera.Parameters params = cam.getParameters();
					params.setPictureSize(Const.BEST_RESOLUTION_FRONT_WIDTH, Const.BEST_RESOLUTION_FRONT_HEIGHT);
					
					Size size = calcPreviewSize(front);
					params.setPreviewSize(size.width, size.height);
					
					cam.setParameters(params);
    			}
    		}
	    	
	    	// getRotation returns the display rotation as 0 to 3 quarter turns, hence the
	    	// multiplication by 90 below.
	    	int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    	DebugUtility.log("rotation", rotation+"");
	    	
	    	CameraInfo camInfo = new CameraInfo();
	    	Camera.getCameraInfo(isBackCam ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT, camInfo);
	    	DebugUtility.log("cam", camInfo.orientation+"");
	    	
	    	short angle = (short) camInfo.orientation;
	    	if (isBackCam && Const.turnPreviewBack || !isBackCam && Const.turnPreviewFront)
	    		angle += 180;
	    	
	    	// Front cameras are mirrored, so the angle is subtracted from 360. Example front:
	    	// orientation 270, rotation 1 gives 360 - (360 % 360) = 360, then 0. Example back:
	    	// orientation 90, rotation 0 gives 90 - 0 + 360 = 450, then 90.
	    	if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
	    		angle = (short) (360 - ((angle + rotation*90)%360));
	    	else
	    		angle = (short) (angle - rotation*90+360);
	    		
	    	angle = (short) (angle%360);
	    	DebugUtility.log("angle", angle+"");
	    	
	    	cam.setDisplayOrientation(angle);
	    	
	    	DebugUtility.log("PhotoActivity - cam opened");
	    	res = true;
    	} catch (final Exception ex) {
    		if (DebugUtility.debug)
    			ex.printStackTrace();
    		
    		setResult(RESULT_OTHER_ERROR, getIntent());
    		runOnUiThread(new AsyncToast(this.getApplicationContext(), R.string.couldnt_access_cam));
    		DebugUtility.logException(ex);
    		finish();
    	}
    	
    	return res;
    }
    
    /**
     * Returns the first supported preview size whose width/height ratio is within 0.05 of the
     * picture ratio, so the preview shows the same framing as the photo. Example: a 4000x3000
     * picture (1.333) matches 640x480 but not 1920x1080 (1.778). List order decides the match, not
     * size; if none matches, the current preview size is kept.
     */
    private Size calcPreviewSize(boolean front){
    	List<Size> lstSizes = cam.getParameters().getSupportedPreviewSizes();
    	float picRatio = front ? (float)Const.BEST_RESOLUTION_FRONT_WIDTH/Const.BEST_RESOLUTION_FRONT_HEIGHT :
    		(float)Const.BEST_RESOLUTION_BACK_WIDTH/Const.BEST_RESOLUTION_BACK_HEIGHT;
    	
    	for (Size size : lstSizes) {
    		float s = (float)size.width/size.height;
    		if (Math.abs(picRatio-s) <=0.05f)
    			return size;
		}
    	return cam.getParameters().getPreviewSize();
    }
    
    /**
     * Picks the largest picture size; if one exceeds 12 MP, the largest size below 12 MP is taken instead.
     */
    @SuppressWarnings("deprecation")
	public static Size getBestCameraResolution(byte cameraId)
    {
        // The camera is opened only to read its supported sizes and is released at once.
        Camera camera = Camera.open(cameraId);
        List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
        camera.release();
        
        boolean largerResolutionFound = false;
        
        short bestI = 0;
        short closestI = 0;
        
        for (short i = 0; i<sizes.size(); i++)
        {
        	DebugUtility.log(sizes.get(i).width+"x"+sizes.get(i).height);
        	
            // The first loop stops at the first size above 12 MP and then ignores bestI.
            if ((sizes.get(i).width) * (sizes.get(i).height) > 12000000){
                largerResolutionFound = true;
                break;
            }
            
            if ((sizes.get(i).width) * (sizes.get(i).height) > (sizes.get(bestI).width) * (sizes.get(bestI).height))
                bestI = i;
        }
        
        if (largerResolutionFound) {
        	for (short i = 0; i<sizes.size(); i++)
            {
            	DebugUtility.log("i="+i);
            	DebugUtility.log("res:"+(sizes.get(i).width) * (sizes.get(i).height));
            	// Sizes of exactly 12,000,000 pixels are excluded as well. Example: 4160x3120
            	// (12,979,200), 4000x3000 (12,000,000), 3264x2448 (7,990,272) returns 3264x2448.
            	// If every size is 12 MP or more, closestI stays 0 and the first size is returned.
            	if ((sizes.get(i).width) * (sizes.get(i).height) < 12000000) {
            		if ((sizes.get(closestI).width) * (sizes.get(closestI).height) >= 12000000
            				|| (sizes.get(i).width) * (sizes.get(i).height) > (sizes.get(closestI).width) * (sizes.get(closestI).height))
                        closestI = i;
            	}
            }
        	DebugUtility.log("index:"+closestI);
        	return sizes.get(closestI);
        }
        else{
            return sizes.get(bestI);
        }
    }
    
    /**
     * A SurfaceView that sizes the frame to the preview's aspect ratio, starts the preview and
     * runs the repeating autofocus loop.
     */
    class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;
        private Camera mCamera;

        public CameraPreview(Context context, Camera cam) {
            super(context);
            mCamera = cam;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder holder) {
        	// The Surface has been created, now tell the camera where to draw the preview.
            try {
            	// Scales the preview to fit the screen while keeping its aspect ratio. Portrait
            	// swaps the roles of width and height. Example, landscape 1920x1080 with 640x480:
            	// x = 1080/480 = 2.25, y = 1920/640 = 3, f = 2.25, frame 1440x1080.
            	ViewGroup.LayoutParams layout = frame.getLayoutParams();
            	PhotoActivity.PREVIEW_WIDTH = mCamera.getParameters().getPreviewSize().width;
              	PhotoActivity.PREVIEW_HEIGHT = mCamera.getParameters().getPreviewSize().height;
              	
              	DebugUtility.log("preview width", PREVIEW_WIDTH+"");
              	DebugUtility.log("preview height", PREVIEW_HEIGHT+"");
              	DebugUtility.log("screen width", getResources().getDisplayMetrics().widthPixels+"");
              	DebugUtility.log("screen height", getResources().getDisplayMetrics().heightPixels+"");
              	DebugUtility.log("orientation", getResources().getConfiguration().orientation+"");
              	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
              		float x = getResources().getDisplayMetrics().heightPixels/PREVIEW_HEIGHT, y = getResources().getDisplayMetrics().widthPixels/PREVIEW_WIDTH;
              		float f = x < y ? x : y;
              		layout.width = (int) (f * PREVIEW_WIDTH);
              		layout.height = (int) (f * PREVIEW_HEIGHT);
              	} else{
              		float x = getResources().getDisplayMetrics().widthPixels/PREVIEW_HEIGHT, y = getResources().getDisplayMetrics().heightPixels/PREVIEW_WIDTH;
              		float f = x < y ? x : y;
              		layout.height = (int) (f * PREVIEW_WIDTH);
              		layout.width = (int) (f * PREVIEW_HEIGHT);
              	}
              	frame.setLayoutParams(layout);
                mCamera.setPreviewDisplay(holder);
                
                try {
					mCamera.startPreview();
				
					List<String> focusModes=mCamera.getParameters().getSupportedFocusModes();
	            	// Autofocus mode and the loop are set up only where FOCUS_MODE_AUTO is
	            	// supported.
	            	if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
	                {
	            		Camera.Parameters params = mCamera.getParameters();
	            		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            		mCamera.setParameters(params);
	            		// Waits 2 s, then starts an autofocus whose callback runs this same
	            		// Runnable on a new thread, so focusing repeats about every 2 s. The loop
	            		// ends when the activity's cam is null or autoFocus throws, because
	            		// neither case schedules another round.
	            		Runnable r = new Runnable() {
	            			public void run() {
	            				try {
	            					Thread.sleep(2000);
	            					
	            				} catch (InterruptedException e) {
	            					e.printStackTrace();
	            				}
	            				if (cam != null)
	            				try {
	            					final Runnable retry = this;
	            					mCamera.autoFocus(new AutoFocusCallback() {
										
										@Override
										public void onAutoFocus(boolean success, Camera camera) {
											DebugUtility.log("lifecycle", "onAutoFocus");
											new Thread(retry).start();
										}
									});
								} catch (RuntimeException e) {
									e.printStackTrace();
									DebugUtility.logException(e);
								}
	    						
	    					}
	            		};
	            		
	    				new Thread(r).start();
	            	}
				} catch (RuntimeException e) {
					// If the preview cannot start, the dialog's OK goes to the activity's
					// DialogInterface onClick, which ends with RESULT_OTHER_ERROR.
					Builder b = new AlertDialog.Builder(PhotoActivity.this);
					b.setTitle(R.string.error);
					b.setMessage(R.string.cam_broken);
					b.setNeutralButton(R.string.OK, PhotoActivity.this);
					b.show();
					
					DebugUtility.logException(e);
				}
            } catch (IOException e) {
            	// Failing to attach the preview surface ends the activity with RESULT_OTHER_ERROR.
            	DebugUtility.log("surfaceCreated", "Error setting camera preview: " + e.getMessage());
                Toast.makeText(getApplicationContext(), R.string.error_cam_preview, Toast.LENGTH_LONG).show();
                setResult(RESULT_OTHER_ERROR, getIntent());
                DebugUtility.logException(e);
                finish();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releasing the Camera is taken care of in the activity.
        	try {
        		// Uses the activity's cam rather than mCamera, which is null after stopCam; the
        		// resulting exception is ignored.
        		cam.stopPreview();
			} catch (Exception e) {
				//happens when camera is already set to null
			}
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        	DebugUtility.log("lifecycle", "surface changed");
        	  // If your preview can change or rotate, take care of those events here.
            // Make sure to stop the preview before resizing or reformatting it.

            if (mHolder.getSurface() == null){
              // preview surface does not exist
              return;
            }

            // stop preview before making changes
            try {
				mCamera.stopPreview();
	        } catch (Exception e){
	          // ignore: tried to stop a non-existent preview
	        }

            // start preview with new settings
            try {
            	// The preview is restarted on the same holder with the camera's current
            	// parameters; any failure ends the activity with RESULT_OTHER_ERROR.
            	mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e){
                DebugUtility.log("surfaceChanged", "Error starting camera preview: " + e.getMessage());
                Toast.makeText(getApplicationContext(), R.string.error_cam_preview, Toast.LENGTH_LONG).show();
                setResult(RESULT_OTHER_ERROR, getIntent());
                DebugUtility.logException(e);
                finish();
            }
        }
    }

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File[] files = (File[]) getIntent().getExtras().get(FotoActivity.EXTRA_FILES);
		// The target file must already exist; if it does not, only an error is logged and the
		// activity stays open.
		File pictureFile = files[foto_index];
		
		if (!pictureFile.exists()){
		    DebugUtility.logError("onPicTaken", "Error creating media file, check storage permissions");
		}
		else {
			boolean flawedImage = false;
			FileOutputStream fos = null;
		    try {
		        // Overwrites the file's contents; any write failure ends the activity with
		        // RESULT_FLAWED_IMAGE, and the stream is closed in every case.
		        fos = new FileOutputStream(pictureFile);
		        fos.write(data);
		        
		    } catch (FileNotFoundException e) {
		        DebugUtility.logError("onPicTaken", "File not found: " + e.getMessage());
		        setResult(RESULT_FLAWED_IMAGE, getIntent());
		        flawedImage = true;
		        DebugUtility.logException(e);
		    } catch (IOException e) {
		        setResult(RESULT_FLAWED_IMAGE, getIntent());
		        DebugUtility.logError("onPicTaken", "Error accessing file: " + e.getMessage());
		        flawedImage = true;
		        DebugUtility.logException(e);
		    }  finally 
		    {
		    	if (fos != null)
			        try {
						fos.close();
					} catch (IOException e) { }
		    }
		    
		    
		    if (flawedImage)
		    	finish();
		    else 
		    {
		    	// The camera used for the first photo is stored as 0 for back and 1 for front in
		    	// the intent, which is also passed back as the result.
		    	if(foto_index == 0)
		    		getIntent().putExtra(FotoActivity.RESULT_EXTRA_CAM_USED, (byte) (isBackCam ? 0 : 1));
		    		
		    	if (foto_index < files.length-1){
		    		foto_index++;
		    		label.setText((foto_index+1)+". "+getString(R.string.picture));
		    		// The camera stops its preview after a picture, so it is restarted before the
		    		// next capture.
		    		cam.startPreview(); 
		    		findViewById(R.id.button_capture).setEnabled(true);
		    	}else{
		    		setResult(RESULT_OK, getIntent());
		    		finish();
		    	}
		    }
		}
	}
	
	@Override
	public void onBackPressed() {
		// Group tests with two or more members ask whether to cancel the whole batch
		// (RESULT_BATCH_CANCELLED) or only this user (RESULT_CANCELED). The negative "proceed"
		// button just closes the dialog, and the photo session goes on.
		if (getTestType() == TestType.GROUP && DataSingleton.get().currentGroup.getMemberCount() >= 2) {
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						setResult(RESULT_BATCH_CANCELLED, getIntent());
					else
						setResult(RESULT_CANCELED, getIntent());
					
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
		} 
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cam Fehler
		setResult(RESULT_OTHER_ERROR, getIntent());
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys read back in onCreate when the activity is recreated.
		outState.putBoolean("back", isBackCam);
		outState.putByte("index", foto_index);
		super.onSaveInstanceState(outState);
	}
}
