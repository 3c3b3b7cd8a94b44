package com.zalvovo.app.fragments.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.fragments.MasterFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A progress dialog with a message. It is identified by its tag when one is set, by its message
 * otherwise, and by the fragment that showed it. show and dismiss may be called from any thread:
 * the bookkeeping happens at once, the dialog itself is shown and closed on the UI thread.
 */
public class DialogFragment {

	public enum Type {
		PROGRESS
	}

	/** The dialogs shown and not yet dismissed. */
	private static final List<DialogFragment> shown = new ArrayList<DialogFragment>();

	private final Type type;
	private final int messageResId;
	private final String tag;

	private FragmentActivity activity;
	private MasterFragment fragment;
	private ProgressDialog dialog;
	private boolean dismissed;

	private DialogFragment(Builder builder) {
		this.type = builder.type;
		this.messageResId = builder.messageResId;
		this.tag = builder.tag;
	}

	public static class Builder {
		private final Type type;
		private int messageResId;
		private String tag;

		public Builder(Type type) {
			this.type = type;
		}

		public Builder setMessage(int messageResId) {
			this.messageResId = messageResId;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public DialogFragment build() {
			return new DialogFragment(this);
		}
	}

	/**
	 * Shows the dialog in the activity. Nothing is shown if the same dialog is already up there.
	 */
	public void show(FragmentActivity activity) {
		show(activity, null);
	}

	/**
	 * Shows the dialog in the fragment's activity; dismissDialog(fragment) closes it again.
	 */
	public void show(MasterFragment fragment) {
		show(fragment.getMasterFragmentActivity(), fragment);
	}

	private void show(FragmentActivity activity, MasterFragment fragment) {
		if (activity == null)
			return;
		synchronized (shown) {
			for (DialogFragment other : shown) {
				if (other.activity == activity && other.fragment == fragment && other.messageResId == messageResId
						&& (tag == null ? other.tag == null : tag.equals(other.tag)))
					return;
			}
			this.activity = activity;
			this.fragment = fragment;
			shown.add(this);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				create();
			}
		});
	}

	/** Runs on the UI thread. */
	private void create() {
		synchronized (shown) {
			if (dismissed || activity.isFinishing())
				return;
			if (type == Type.PROGRESS) {
				dialog = new ProgressDialog(activity);
				dialog.setIndeterminate(true);
			}
			if (messageResId != 0)
				dialog.setMessage(activity.getString(messageResId));
			dialog.setCanceledOnTouchOutside(false);
			// Back closes it, so the user is never stuck behind a dialog nobody dismisses.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					synchronized (shown) {
						dismissed = true;
						shown.remove(DialogFragment.this);
					}
				}
			});
		}
		dialog.show();
	}

	private void dismiss() {
		synchronized (shown) {
			dismissed = true;
			shown.remove(this);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						// The activity's window is already gone.
					}
				}
			}
		});
	}

	/**
	 * Closes the dialogs the fragment showed. Nothing happens for a null fragment.
	 */
	public static void dismissDialog(MasterFragment fragment) {
		if (fragment == null)
			return;
		for (DialogFragment dialog : remove(null, fragment, 0, null))
			dialog.dismiss();
	}

	/**
	 * Closes the dialogs with that message in the activity. Nothing happens for a null activity.
	 */
	public static void dismissDialog(FragmentActivity activity, int messageResId) {
		if (activity == null)
			return;
		for (DialogFragment dialog : remove(activity, null, messageResId, null))
			dialog.dismiss();
	}

	/**
	 * Closes the dialogs with that tag in the activity. Nothing happens for a null activity.
	 */
	public static void dismissDialog(FragmentActivity activity, String tag) {
		if (activity == null)
			return;
		for (DialogFragment dialog : remove(activity, null, 0, tag))
			dialog.dismiss();
	}

	/**
	 * @return The shown dialogs that match every given criterion (null/0 = any).
	 */
	private static List<DialogFragment> remove(FragmentActivity activity, MasterFragment fragment, int messageResId, String tag) {
		List<DialogFragment> result = new ArrayList<DialogFragment>();
		synchronized (shown) {
			Iterator<DialogFragment> iterator = shown.iterator();
			while (iterator.hasNext()) {
				DialogFragment dialog = iterator.next();
				if ((activity == null || dialog.activity == activity) && (fragment == null || dialog.fragment == fragment)
						&& (messageResId == 0 || dialog.messageResId == messageResId) && (tag == null || tag.equals(dialog.tag))) {
					iterator.remove();
					result.add(dialog);
				}
			}
		}
		return result;
	}
}
