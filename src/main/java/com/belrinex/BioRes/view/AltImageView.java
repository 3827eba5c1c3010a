/*
 * Shows either a text label or a bitmap in one horizontal LinearLayout, switching between them.
 * The text shows at first; setImageBitmap shows the image and hides the text when given a bitmap,
 * and null brings the text back. Text set with setText is kept while hidden and reappears when the
 * image is cleared.
 */
package com.belrinex.BioRes.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AltImageView extends LinearLayout {
	private TextView text;
	private ImageView image;
	
	public AltImageView(Context context) {
		super(context);
		init();
	}
	public AltImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AltImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// One wrap-content params object is shared by both children, so each is sized to its own
		// content.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		image=new ImageView(getContext());
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Adjusting view bounds lets the ImageView resize to the bitmap's aspect ratio instead of
		// keeping a fixed box.
		image.setAdjustViewBounds(true);
		
		text=new TextView(getContext());
		text.setLayoutParams(params);
		
		// The image starts hidden, so only the text shows until a non-null bitmap arrives.
		image.setVisibility(View.GONE);
		
		addView(image);
		addView(text);
	}
	
	public void setText(String str){
		text.setText(str);
	}
	
	public void setImageBitmap(Bitmap bmp){
		if(bmp!=null){
			image.setImageBitmap(bmp);
			image.setVisibility(View.VISIBLE);
			
			text.setVisibility(View.GONE);
		}else{
			// Clearing the bitmap drops the ImageView's reference before the text is shown again.
			image.setImageBitmap(null);
			image.setVisibility(View.GONE);

			text.setVisibility(View.VISIBLE);		
		}
	}

}
