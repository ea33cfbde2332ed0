/*
 * Callback contract for switching a player between full-screen and normal display.
 */
package com.talsavo.talsavo.widget;

public interface PlayHelperAdapter {
	public void setFullScreen(boolean isFullScreen);
	
}
