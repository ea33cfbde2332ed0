/*
 * A drawer entry that only labels a group: built through create, it reports itself disabled, asks
 * for no action bar title update, and returns SECTION_TYPE as its type with a tag of 0, so the
 * drawer can tell it apart from menu items.
 */
package com.talsavo.talsavo.drawer;

/**
 * A drawer section header: not clickable and never used as the action bar title.
 */
public class NavMenuSection implements NavDrawerItem {
	public static final int SECTION_TYPE = 0;

	private int id;
	private String label;

	private NavMenuSection() {
	}

	public static NavMenuSection create(int id, String label) {
		NavMenuSection section = new NavMenuSection();
		section.id = id;
		section.label = label;
		return section;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean updateActionBarTitle() {
		return false;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public long getTag() {
		return 0;
	}

	@Override
	public int getType() {
		return SECTION_TYPE;
	}
}
