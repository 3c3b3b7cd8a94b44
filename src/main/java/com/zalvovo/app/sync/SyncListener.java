package com.zalvovo.app.sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener of a running sync. The listeners of the running SyncTask are kept in the static list;
 * it is added to from constructors and iterated and cleared from background threads, so it is a
 * thread-safe list.
 */
public interface SyncListener {

	List<SyncListener> listener = new CopyOnWriteArrayList<SyncListener>();

	void onSyncStarted();

	void onSyncFinished();

	void onItemReceived(SyncTask.Item item);
}
