package com.zalvovo.app.sync;

/**
 * A do-nothing SyncListener; subclasses override only what they need.
 */
public class SyncListenerImpl implements SyncListener {

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
	}

	@Override
	public void onItemReceived(SyncTask.Item item) {
	}
}
