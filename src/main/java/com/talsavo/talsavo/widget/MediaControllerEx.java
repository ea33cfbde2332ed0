/*
 * Adds two overlaid buttons at the top right of the platform media controller that switch the
 * owning activity between landscape and portrait. setAnchorView creates both buttons. It must run
 * before setFullButtonVisible or either listener setter, because those dereference the button
 * fields. Exactly one button is visible at a time: clicking one hides it, shows the other and
 * requests the matching orientation.
 */
package com.talsavo.talsavo.widget;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.talsavo.talsavo.R;

public class MediaControllerEx extends MediaController { 
	ImageButton mFullButton;
	ImageButton mNormalButton;
	FragmentActivity mActivity;
	
	
	public MediaControllerEx(FragmentActivity activity) { 
		super(activity); 
		mActivity = activity;
	}

	@Override 
	public void setAnchorView(View view) { 
	 super.setAnchorView(view); 
	
	 
	 // Both buttons share one set of layout params, so they occupy the same corner and overlap.
	 // Visibility decides which one shows.
	 FrameLayout.LayoutParams frameParams = 
	   new FrameLayout.LayoutParams( 
	     FrameLayout.LayoutParams.WRAP_CONTENT,  
	     FrameLayout.LayoutParams.WRAP_CONTENT);
	 frameParams.gravity = Gravity.RIGHT | Gravity.TOP;
	 addView(makeFullButtonView(), frameParams);
	 addView(makeNormalButtonView(), frameParams);
	
	 setFullButtonVisible(true);
	}

	private View makeFullButtonView() { 
		mFullButton = new ImageButton(mActivity);
		mFullButton.setImageResource(R.drawable.ic_action_full_screen);
		// A fully transparent background leaves only the icon drawn.
		mFullButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mFullButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFullButtonVisible(false);
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
		
		
	 return mFullButton;
	}
	
	private View makeNormalButtonView() { 
		 mNormalButton = new ImageButton(mActivity);
		 mNormalButton.setImageResource(R.drawable.ic_action_return_from_full_screen);
		 mNormalButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
		 mNormalButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFullButtonVisible(true);
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		});
		 
	 return mNormalButton;
	} 

	void setFullButtonVisible(boolean isFull){
		// INVISIBLE, not GONE, keeps each button's space reserved while it is hidden.
		mFullButton.setVisibility(isFull?View.VISIBLE:View.INVISIBLE);
		mNormalButton.setVisibility(isFull?View.INVISIBLE:View.VISIBLE);
		
	}
	
	
	
	/**
	 * Replaces the default listener, so the visibility swap and the orientation request stop
	 * unless the new listener does them itself.
	 */
	public void setOnFullClickListener(View.OnClickListener listener){		
		mFullButton.setOnClickListener(listener);
	}
	
	public void setOnNormalClickListener(View.OnClickListener listener){
		mNormalButton.setOnClickListener(listener);
	}
}
