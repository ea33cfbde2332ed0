/*
 * A VideoView that clears its background drawable each time playback starts, so a background set
 * beforehand stops covering the video.
 */
package com.talsavo.talsavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewEx extends VideoView{

	public VideoViewEx(Context context) {
		super(context);
		
	}
	public VideoViewEx(Context context, AttributeSet attr){
		super(context, attr);
	}
	public VideoViewEx(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
	}
	@Override 
	 public void start(){
		setBackgroundDrawable(null);
		super.start();
	}
}
