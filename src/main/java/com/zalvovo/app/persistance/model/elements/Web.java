package com.zalvovo.app.persistance.model.elements;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;

/**
 * Base of frames shown in a web view: a url (Http) or an HTML page (Html).
 */
public abstract class Web extends AbstractFrame {

	public Web(XmlElement xmlElement) {
		super(xmlElement);
	}

	/**
	 * @return the url to load, or the HTML content of the page
	 */
	public abstract String getContentOrUrl();

	/**
	 * Used as an action, a web frame opens itself in a fragment on top of the given one.
	 */
	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame frameChild) {
		if (fragment == null) {
			return false;
		}
		MasterFragment frag = MasterFragment.instantiate(fragment, this);
		FragmentActivity activity = fragment.getActivity();
		if (frag != null && activity instanceof MainFragmentActivity) {
			((MainFragmentActivity) activity).replaceFragment(fragment, frag);
		}
		return true;
	}
}
