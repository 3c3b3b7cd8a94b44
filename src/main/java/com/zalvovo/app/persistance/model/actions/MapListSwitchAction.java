package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Switches the enclosing map/list pager to a page (0 is the map, 1 the list).
 */
public class MapListSwitchAction extends AbstractAction {

	private int page;

	public MapListSwitchAction(String title, int page) {
		super();
		setTitle(title);
		this.page = page;
	}

	/**
	 * The fragment is the page that shows the menu; its pager is switched. False when there is no
	 * pager.
	 */
	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame frameChild) {
		ViewPagerFragment pager = fragment != null ? fragment.getViewPagerFragmentParent() : null;
		if (pager == null) {
			return false;
		}
		pager.setCurrentFragment(page, true);
		return true;
	}
}
