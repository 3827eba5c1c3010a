package com.belrinex.BioRes.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import com.belrinex.BioRes.utils.DebugUtility;

/**
 * A {@link android.view.TextureView} that can be adjusted to a specified aspect ratio.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AutoFitTextureView extends TextureView {

    /**
     * Zero in either field means no ratio is set, and the view takes the full measured size.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
    
    // When set, the view is measured at exactly the ratio size instead of being fitted.
    private boolean sizeError=false;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //  Sets the aspect ratio (and buffer size) the view is fitted to; both values must be positive.
    
	public void setAspectRatio(int width, int height) 
    {
        // Rejecting non-positive values keeps zero as the "unset" marker and keeps onMeasure free
        // of division by zero.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Size must be positive.");
        }
        mRatioWidth = width;  
        mRatioHeight = height;
        DebugUtility.log("lifecycle", "aspect ratio = " + (float) width / height);
        requestLayout();
    } 
    
    public boolean isSizeError() {
		return sizeError;
	}
	public void setSizeError(boolean sizeError) {
		this.sizeError = sizeError;
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the ratio (a1, a2) into the available width W and height H:
        // if W is the limiting side, the size is (W, W*a2/a1), otherwise (H*a1/a2, H).
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
       	if (mRatioWidth == 0 || mRatioHeight == 0) {
	        setMeasuredDimension(width, height);		       		// Full size, no ratio set
		}else{
			// The buffer size can only be set once the surface texture exists.
			if (getSurfaceTexture()!=null){
				getSurfaceTexture().setDefaultBufferSize(mRatioWidth, mRatioHeight);
		       	if (sizeError) {
			       	setMeasuredDimension(mRatioWidth, mRatioHeight);
		       	} else {
		       		// Integer arithmetic. Example: W=1080, H=1920, ratio 4:3 gives 1920*4/3=2560 >
		       		// 1080, so the size is 1080 x 1080*3/4 = 1080 x 810.
		       		if (width < height * mRatioWidth / mRatioHeight) {
			        	setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
			        	DebugUtility.log("view width new",""+width);
			        	DebugUtility.log("view height new",""+width * mRatioHeight / mRatioWidth);
			    	} else {  
			        	setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
				        DebugUtility.log("new width",""+height * mRatioWidth / mRatioHeight);
				        DebugUtility.log("new height",""+height);		       
				    }
		        }
			}else{
			   	// Before the surface exists, the ratio values are used directly as the pixel size,
			   	// whatever space is available.
			   	setMeasuredDimension(mRatioWidth, mRatioHeight);
		   	 } 
        }  
    }
  
}
