/*
 * Plain drawer entry with a resolved icon. It is built through the static create factory because
 * the constructor is protected, and getType reports 1 so list code can tell it from the radio
 * subtype.
 */
package com.talsavo.talsavo.drawer;

import android.content.Context;

public class NavMenuItem implements NavDrawerItem {
	private int id;
	private String label;
	private int icon;
	private boolean updateActionBarTitle;
	private long tag;

	public static final int ITEM_TYPE = 1;

	protected NavMenuItem() {
	}

	/**
	 * Copies each argument in and turns iconName into a drawable resource id looked up in the
	 * app's own package.
	 */
	public static NavMenuItem create(int id, String label, String iconName,
			boolean updateActionBarTitle, Context context, long tag) {
		NavMenuItem item = new NavMenuItem();
		item.setId(id);
		item.setLabel(label);

		// getIdentifier returns 0 when no drawable has that name, so the icon is then 0.
		item.setIcon(context.getResources().getIdentifier(iconName, "drawable",
				context.getPackageName()));
		item.setUpdateActionBarTitle(updateActionBarTitle);
		item.setTag(tag);
		return item;

	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public long getTag() {
		return tag;
	}

	public void setTag(long tag) {
		this.tag = tag;
	}

	public boolean updateActionBarTitle() {
		return updateActionBarTitle;
	}

	public void setUpdateActionBarTitle(boolean updateActionBarTitle) {
		this.updateActionBarTitle = updateActionBarTitle;
	}

	public int getType() {
		return ITEM_TYPE;
	}

}
