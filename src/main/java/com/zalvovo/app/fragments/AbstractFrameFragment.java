package com.zalvovo.app.fragments;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Base of every fragment that displays an {@link AbstractFrame}.
 */
public abstract class AbstractFrameFragment extends Fragment {

	private AbstractFrame abstractFrame;

	/**
	 * The modified date of the displayed content when it was last checked; null until then.
	 */
	private String modified;

	public AbstractFrame getAbstractFrame() {
		return abstractFrame;
	}

	/**
	 * Must be called before the fragment is created.
	 */
	public void setAbstractFrame(AbstractFrame abstractFrame) {
		this.abstractFrame = abstractFrame;
	}

	String getModified() {
		return modified;
	}

	void setModified(String modified) {
		this.modified = modified;
	}

	/**
	 * Redisplays the frame. Fragments whose content can change override it.
	 */
	public void refresh() {
	}

	/**
	 * Updates the badges. Fragments that show badges override it.
	 */
	public void refreshBadge() {
	}

	/**
	 * @return the map of this fragment, null for fragments without one
	 */
	public GoogleMap getMap() {
		return null;
	}
}
