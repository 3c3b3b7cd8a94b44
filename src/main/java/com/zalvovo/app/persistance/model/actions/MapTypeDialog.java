package com.zalvovo.app.persistance.model.actions;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

/**
 * Offers the map types in a dialog and applies the chosen one to the page's map.
 */
public class MapTypeDialog extends AbstractAction {

	public MapTypeDialog(String title) {
		super();
		setTitle(title);
	}

	/**
	 * The fragment is the map page. False when there is no map page or no activity to show the
	 * dialog in.
	 */
	@Override
	public boolean execute(final MasterFragment fragment, final AbstractFrame frameChild) {
		if (!(fragment instanceof MapFragment) || fragment.activity == null) {
			return false;
		}
		final GoogleMap googleMap = ((MapFragment) fragment).getMap();
		final MapTypeAction.MapType[] types = MapTypeAction.MapType.values();
		String[] labels = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			labels[i] = types[i].getLabel();
		}

		new AlertDialog.Builder(fragment.activity)
				.setTitle(getTitle())
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new MapTypeAction(types[which], googleMap).execute(fragment, frameChild);
					}
				})
				.show();
		return true;
	}
}
