package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of its frame as rows of a {@link DataAdapter}. Tapping a row opens the
 * child; a long press opens the context menu of a folder.
 */
public class ListFragment extends MasterFragment implements AdapterView.OnItemClickListener {

	protected AbsListView listView;
	protected DataAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = createListView();
		AbstractFrame frame = getAbstractFrame();
		// A canvas styles its rows with its item; without one the root canvas's item is used.
		adapter = new DataAdapter(this, 0, frame instanceof Canvas ? ((Canvas) frame).item : null, true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		// A folder's documents may have been synced, moved or archived since the configuration
		// was read, so it reads them again.
		if (frame instanceof Folder) {
			((Folder) frame).loadChildren();
		}
		fill();
		return createView(listView);
	}

	/**
	 * @return the view that shows the rows
	 */
	protected AbsListView createListView() {
		return new ListView(getActivity());
	}

	/**
	 * @return the fragment's view around the list; the list itself here
	 */
	protected View createView(AbsListView listView) {
		return listView;
	}

	@Override
	public void onDestroyView() {
		if (listView != null) {
			unregisterForContextMenu(listView);
			listView.setOnItemClickListener(null);
			listView = null;
		}
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}
		super.onDestroyView();
	}

	/**
	 * Shows the children again; a folder reads them again first. Without a view there is nothing
	 * to show.
	 */
	@Override
	public void refresh() {
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Folder) {
			((Folder) frame).loadChildren();
		}
		fill();
	}

	/**
	 * Puts the rows of {@link #getItems()} into the list.
	 */
	protected void fill() {
		if (adapter != null) {
			adapter.setNotifyOnChange(false);
			adapter.clear();
			adapter.addItemList(getItems());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * @return the rows: the children of the frame
	 */
	protected List<AbstractFrame> getItems() {
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Frame) {
			return ((Frame) frame).getChildren();
		}
		return new ArrayList<AbstractFrame>();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		AbstractFrame frame = item instanceof AbstractFrame ? getShownFrame((AbstractFrame) item) : null;
		if (frame != null) {
			// Phone, sms and sync children start their action here and give no fragment.
			MasterFragment fragment = MasterFragment.instantiate(this, frame);
			FragmentActivity activity = getActivity();
			if (fragment != null && activity instanceof MainFragmentActivity) {
				((MainFragmentActivity) activity).replaceFragment(this, fragment);
			}
		}
	}

	/**
	 * @return the frame that opens for a child: a SAM entry (Metadata) or a sam canvas with a
	 *         document opens the document's content, null when it can't be read; a place has no
	 *         page (null); any other frame opens itself
	 */
	static AbstractFrame getShownFrame(AbstractFrame frame) {
		if (frame instanceof Placemark) {
			return null;
		}
		if (frame instanceof Metadata) {
			return ContentProvider.getContentImmediately((Metadata) frame);
		}
		if (frame instanceof Sam && ((Sam) frame).frameChild != null) {
			return ((Sam) frame).frameChild;
		}
		return frame;
	}
}
