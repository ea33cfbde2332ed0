/*
 * Read-only view of a navigation drawer entry; list code tells entries apart by getType.
 */
package com.talsavo.talsavo.drawer;

public interface NavDrawerItem {

	public boolean isEnabled();

	public boolean updateActionBarTitle();

	public int getId();

	public String getLabel();

	public long getTag();

	public int getType();
}
