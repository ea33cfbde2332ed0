/*
 * Drawer entry that acts as one member of a radio group. The static LastCheckedRadio, shared by
 * every instance, holds the checked entry, and toggleRadio moves the check from that entry to a
 * new one.
 */
package com.talsavo.talsavo.drawer;

import android.content.Context;

public class NavMenuRadioItem extends NavMenuItem {
	private boolean checked;
	private String image;
	static NavMenuRadioItem LastCheckedRadio;

	public static final int RADIO_TYPE = 2;

	/**
	 * Calling it with the entry that is already checked changes nothing.
	 */
	public static void toggleRadio(NavMenuRadioItem radio) {
		if (LastCheckedRadio != radio) {
			if (LastCheckedRadio != null) {
				LastCheckedRadio.setChecked(false);
			}
			LastCheckedRadio = radio;
			radio.setChecked(true);
		}
	}
	private NavMenuRadioItem() {
	}

	public static NavMenuRadioItem create(int id, String label, String image, boolean checked, boolean updateActionBarTitle, Context context, long tag) {
		// No icon is resolved here, so getIcon stays 0, and image keeps the raw string it was
		// given.
		NavMenuRadioItem item = new NavMenuRadioItem();
		item.setId(id);
		item.setLabel(label);
		item.setImage(image);
		item.setUpdateActionBarTitle(updateActionBarTitle);
		item.setTag(tag);
		item.setChecked(checked);
		if(checked) {
			LastCheckedRadio = item;
		}
		return item;
	}
	



	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public int getType() {
		return RADIO_TYPE;
	}

}
