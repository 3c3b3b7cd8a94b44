package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.zalvovo_app.R;

/**
 * A page with a button that starts a sync, and a line that says whether it is running or has
 * finished.
 */
public class SyncFragment extends MasterFragment {

	private TextView statusView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		statusView = new TextView(getActivity());
		statusView.setGravity(Gravity.CENTER);
		if (SyncTask.isActive()) {
			statusView.setText(App.getStringResource(R.string.msg_syncInProgress));
		}

		Button button = new Button(getActivity());
		button.setText(App.getStringResource("lbl_sync"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync();
			}
		});

		layout.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return layout;
	}

	@Override
	public void onDestroyView() {
		statusView = null;
		super.onDestroyView();
	}

	/**
	 * Starts a sync that tells this page when it has started and when it has finished. A sync that
	 * is already running is not started again; the page then hears when that one finishes.
	 */
	private void startSync() {
		final TextView status = statusView;
		SyncListener listener = new SyncListenerImpl() {
			@Override
			public void onSyncStarted() {
				// Called on the main thread once the sync really runs: not when the device is
				// offline or the app is out of date.
				status.setText(App.getStringResource(R.string.msg_syncInProgress));
			}

			@Override
			public void onSyncFinished() {
				// Called from the sync's background thread.
				status.post(new Runnable() {
					@Override
					public void run() {
						status.setText(App.getStringResource("msg_syncFinished"));
					}
				});
			}
		};
		Reflection.newInstance(context, SyncTask.class, new Class[] { FragmentActivity.class, SyncListener.class },
				new Object[] { activity, listener }).start();
	}
}
