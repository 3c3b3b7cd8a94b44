/*
 * Runs one synchronization at a time between the local metadata store and a server, using a shared
 * static task that sync() configures and starts. In the background, metadata marked locally as
 * new, updated or deleted is turned into Items and pushed through SyncMetadata2. With no local
 * changes, the server delta is requested directly instead. onSyncMetadataFinished writes the
 * returned items to the database and, when syncAgain is set, requests the delta afterwards.
 * onResponse applies server deletions itself and hands the remaining items to SyncMetadata2 again.
 * syncFinished closes a run: it saves the anchor, notifies and drops listeners, refreshes the view
 * and dismisses the progress dialog.
 */
package com.zalvovo.app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FileExtensionFilter;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both WebUtil callbacks: SyncMetadata2 results arrive in onSyncMetadataFinished, and
 * delta web service responses arrive in onResponse.
 */
public class SyncTask2 extends AsyncTask<SyncListener, Void, Result> implements
		WebUtil.SyncMetadataInterface2, WebUtil.CallWebServiceInterface {

	private static final String TAG = SyncTask2.class.getSimpleName();
	/**
	 * The only task sync() ever starts; because an AsyncTask can execute just once, sync()
	 * replaces it after it reaches FINISHED.
	 */
	private static SyncTask2 instance = new SyncTask2();
	/**
	 * Delta endpoint URL; doInBackground resets it to the base URL on every run before appending
	 * the from query.
	 */
	private static String syncDelta = WebUtil.getDeltaUrl();
	private Context context;
	
	/**
	 * Listeners are added by sync() and iterated in onPreExecute and syncFinished; every iteration
	 * holds the list's lock, as a synchronized list requires.
	 */
	private List<SyncListener> listener = Collections
			.synchronizedList(new ArrayList<SyncListener>());
	/**
	 * Holds the start time in milliseconds from onPreExecute until syncFinished turns it into
	 * elapsed seconds.
	 */
	private long syncDuration;
	/**
	 * The stored anchor, or 0 when there is none, later replaced by the server's delta timestamp;
	 * syncFinished saves it only when it is positive.
	 */
	private Timestamp timestamp;
	/**
	 * Starts true on each new instance and is only ever cleared during a run; once false,
	 * syncFinished does not save the anchor.
	 */
	private boolean synchonizationSuccessful = true;
	
	private SyncTask2() {
		
	}
	
	public static void sync (ActionBarActivity context, SyncListener ... listener) {
		sync ((Context) context, listener);
	}
	
	/**
	 * After FINISHED the fresh instance is PENDING, so the recursive call takes the PENDING branch
	 * exactly once; listeners passed while a sync is RUNNING are not registered.
	 */
	public static void sync (Context context, SyncListener ... listener) {
		
		switch (instance.getStatus()) {
		case FINISHED:
			// a finished task cannot be executed again, so start a fresh one
			instance = new SyncTask2();
			sync (context, listener);
			break;
			
		case RUNNING:
			CustomLog.i(TAG, "Sync already running");
			break;
			
		case PENDING:
		default:
			instance.context = context;
			for (SyncListener l : listener) {
				instance.listener.add (l);
			}
			instance.execute();
			
			break;
		
		}
	}
	
	@Override
	protected void onPreExecute() {
		syncDuration = System.currentTimeMillis();
		
		// Only an ActionBarActivity context gets the progress dialog; syncFinished later dismisses
		// it by the same message id.
		if (context instanceof ActionBarActivity) {
			DialogFragment dialog = new DialogFragment.Builder(DialogFragment.Type.PROGRESS)
					.setMessage(R.string.msg_syncInProgress)
					.build();
			dialog.show(((FragmentActivity) context));
		}
		
		synchronized (this.listener) {
			for (SyncListener l : this.listener) {
				l.onSyncStarted();
			}
		}
	}

	@Override
	protected Result doInBackground(SyncListener... params) {
		
		// An anchor above 0 limits the delta to later changes, for example anchor 5000 gives the
		// suffix "?from=5000"; otherwise the full delta is requested.
		long anchor = AccountUtil.getAnchor();
		
		// start from the base url so the query is not appended repeatedly
		syncDelta = WebUtil.getDeltaUrl();
		if (anchor > 0) {
			timestamp = new Timestamp(anchor);
			syncDelta = syncDelta.concat("?from=" + timestamp.getTime());
		} else {
			timestamp = new Timestamp(0);
		}
	
		try {
			// local objects
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("status", MetadataOpenHelper2.Status.N.name()); // new
			ArrayList<Metadata> newItemList = StaticMetadataDB.select(context, properties, false);
			
			properties.put("status", MetadataOpenHelper2.Status.U.name()); // updated
			ArrayList<Metadata> updItemList = StaticMetadataDB.select(context, properties, false);

			properties.put("status", MetadataOpenHelper2.Status.D.name()); // deleted
			ArrayList<Metadata> delItemList = StaticMetadataDB.select(context, properties, true);
			
			if (newItemList.size() + updItemList.size() + delItemList.size() > 0) {
				
				ArrayList<Item> allItems = new ArrayList<Item>();
				
				for (Metadata metadata : newItemList) {
					Item item = new Item();
					item.status = Item.Status.NEW;
					item.metadata = metadata;
					allItems.add(item);
				}
				
				for (Metadata metadata : updItemList) {
					Item item = new Item();
					item.status = Item.Status.UPDATED;
					item.metadata = metadata;
					allItems.add(item);
				}

				for (Metadata metadata : delItemList) {
					
					Item item = new Item();
					item.status = Item.Status.DELETED;
					item.metadata = metadata;
					// In the PRAXIS family a deleted item is not sent to SyncMetadata2; an
					// unregister call is made instead, and its callback clears the success flag.
					if (App.isAppFamily(App.AppFamily.PRAXIS)) {
						WebUtil.callUnregisterSam(context, metadata, new Listener<Result>() {
							@Override
							public void onCallback(Result t) {
								synchonizationSuccessful = false;
							}
						});
					} else {
						allItems.add (item);
					}
				}

				if (App.isDebugging()) {
					log (allItems);
				}
				
				// Runs with the flag set to true; its results come back through
				// onSyncMetadataFinished.
				new SyncMetadata2 (this, true, context).execute (allItems.toArray(new Item[allItems.size()]));
				
			} else {
				
				// With no local changes the delta is fetched directly, and its response arrives in
				// onResponse.
				URL baseUrl = new URL(syncDelta);
				new WebUtil.CallWebService(context, baseUrl,
						WebUtil.WebService.callWebServiceForResult).setListener(this)
						.execute();
			}
		} catch (Exception e) {
			CustomLog.e(TAG, e.getMessage(),
					Thread.currentThread().getStackTrace());
			// The sync ends here: syncFinished tells the listeners and closes the dialog, on the
			// main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					syncFinished(false, null);
				}
			});
		}
		
		// The Result is unused because this class has no onPostExecute; the rest of the work
		// continues in the callbacks.
		return null;
	}

	@Override
	public void onSyncMetadataFinished (final ArrayList<Item> result, final boolean syncAgain) {
		
		// Database writes run on a background task; onPostExecute then calls syncFinished on the
		// main thread.
		new AsyncTask<Item, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Item... params) {

				boolean restartNecessary = false;
				if (params != null) {

					ArrayList<Metadata> metadataSetNew = new ArrayList<Metadata>();
					ArrayList<Metadata> metadataSetUpdated = new ArrayList<Metadata>();
					ArrayList<Metadata> metadataSetDeleted = new ArrayList<Metadata>();
					ArrayList<XmlFile> xmlFileSet = new ArrayList<XmlFile>();

					for (Item item : params) {
						if (!item.synced) {
							// Any unsynced item clears the flag for the rest of the run; a synced
							// item never sets it back to true.
							synchonizationSuccessful = item.synced;
						} 
						if (item.metadata != null && item.status != null) {
							switch (item.status) {
							case DELETED:
								metadataSetDeleted.add(item.metadata);
								break;
							case NEW:
								// A NEW item that already exists locally under the same path and
								// filename is updated rather than inserted again. An uploaded one
								// left the store, and the delta brings it back as the server's node.
								if (ContentProvider.getMetadata (context, item.metadata.path, item.metadata.filename) != null) {
									metadataSetUpdated.add(item.metadata);
								} else if (!syncAgain) {
									metadataSetNew.add(item.metadata);
								}
								break;
							case UPDATED:
								metadataSetUpdated.add(item.metadata);
								break;
								
							default:
								break;
							}
						} else if (item.xmlFile != null) {
							xmlFileSet.add (item.xmlFile);
						}
					}
					
					// Inserts, updates and deletes are written first, and clean runs after them.
					StaticMetadataDB.insert(context, metadataSetNew);
					StaticMetadataDB.update(context, metadataSetUpdated);
					StaticMetadataDB.delete(context, metadataSetDeleted);
					StaticMetadataDB.clean (context);
					
					for (XmlFile xmlFile : xmlFileSet) {
						// A restart is needed when strings.xml under a path containing the
						// device's display language, or app.xml, arrived; the first match ends the
						// loop.
						if ("strings.xml".equals(xmlFile.name) && xmlFile.path.contains(Locale.getDefault().getDisplayLanguage())) {
							restartNecessary = true;
							break;
						} else if ("app.xml".equals(xmlFile.name)) {
							restartNecessary = true;
							break;
						}
					}
				}
				
				// When syncAgain is set, the delta request follows and restartNecessary is
				// discarded; syncFinished runs only from onResponse. Otherwise onPostExecute runs it
				// on the main thread.
				if (syncAgain) {
					try {
						new WebUtil.CallWebService(context, new URL(syncDelta), WebUtil.WebService.callWebServiceForResult).setListener(SyncTask2.this).execute ();
					} catch (MalformedURLException e) {
						CustomLog.e (TAG, e.getMessage());
					}
				} else {
					
					return restartNecessary;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Boolean restartNecessary) {
				// A null result means the syncAgain branch ran and the delta response will finish
				// the sync instead.
				if (restartNecessary != null) {
					syncFinished (restartNecessary, result);
				}
			}
		}.execute (result.toArray(new Item[result.size()]));
	}

	@Override
	public void onResponse(Result webServiceResult) {
		// A missing or non-string result, or text that yields no JSON object, falls through to
		// syncFinished(false, null) at the end.
		if ( webServiceResult != null
				&& webServiceResult.result instanceof String) {
			JSONObject json = WebUtil.getJSONObject((String) webServiceResult.result);
			if (json != null) {
				try {
					@SuppressWarnings("unchecked")
					Iterator<String> keys = json.keys();

					Delta delta = new Delta();
					
					while (keys.hasNext()) {
						String key = keys.next();
						if ("timestamp".equals(key)) {
							// Also written to the field, so that syncFinished can store it as the
							// next anchor.
							timestamp = delta.timestamp = new Timestamp(
									Long.parseLong(((String) json.get(key))));
							
						} else if ("deleted".equals(key) && !json.isNull(key)
								&& json.getJSONArray(key).length() > 0) {
							// Only non-null, non-empty arrays are read; all three go into
							// delta.items, and their status tells them apart.
							fillItemList(json, key, delta.items, Item.Status.DELETED);
							
						} else if ("new".equals(key) && !json.isNull(key)
								&& json.getJSONArray(key).length() > 0) {
							fillItemList(json, key, delta.items, Item.Status.NEW);
							
						} else if ("updated".equals(key) && !json.isNull(key)
								&& json.getJSONArray(key).length() > 0) {
							fillItemList(json, key, delta.items, Item.Status.UPDATED);
						}
					}
					
					if (App.isDebugging()) {
						log (delta.items);
					}
					
					// Server deletions are applied here and removed from the list, so
					// SyncMetadata2 receives only new and updated items.
					for (Iterator<Item> iterator = delta.items.iterator(); iterator.hasNext();) {
					    
					    Item item = iterator.next();
					    
					    if (Item.Status.DELETED == item.status) {
							// A path without an extension is treated as a folder and used as its
							// own parent; for example "/docs/a.pdf" gives "/docs", while
							// "/docs/sub" stays "/docs/sub".
							String parent = "".equals(FileExtensionFilter.getExtensionFromFile(item.path)) ? item.path : new File(item.path).getParent();
							item.metadata = StaticMetadataDB.select(context, item.id,
									parent, item.name);
							if (item.metadata != null) {
								ContentProvider.deleteForGood(context, item.metadata);
							}
							iterator.remove();
					    }
					}
					
					boolean doSync = delta.items != null;
					doSync &= delta.items.size() > 0;
					
					if (doSync) {
						// Runs with the flag set to false; its results reach
						// onSyncMetadataFinished.
						new SyncMetadata2 (this, false, context).execute(delta.items.toArray(new Item[delta.items
								.size()]));
					} else {
						// Nothing is left after the deletions, so the sync finishes at once
						// without a restart.
						syncFinished (false, delta.items);
					}
					return;
					
				} catch (JSONException e) {
					CustomLog.e(TAG, e.getMessage(), 
							Thread.currentThread().getStackTrace());
				}
			}
		}
		syncFinished (false, null);
	}


	@SuppressLint("NewApi")
	private void syncFinished (boolean restartNecessary, List<Item> result) {
		
		// For example, a run that started from anchor 0 whose response had no timestamp keeps
		// timestamp 0 and stores nothing.
		if (synchonizationSuccessful && timestamp.getTime() > 0) {
			AccountUtil.putAnchor (timestamp.getTime());
		}
		
		StaticMetadataDB.clean(context);
		
		boolean refresh = false;

		// A refresh happens only when the current fragment has a frame and the result is
		// non-empty: always when the frame has no root metadata, otherwise only when some item's
		// metadata equals the root.
		MasterFragment masterFragment = MainFragmentActivity.getInstance().getCurrentFragment();
		if (masterFragment != null && masterFragment.getAbstractFrame() != null) {
			if (result != null && !result.isEmpty()) {
				Metadata root = masterFragment.getAbstractFrame().getRootMetadata();
				if (root != null) {
					for (Item item : result) {
						if (root.equals(item.metadata)) {
							refresh = true;
							break;
						}
					}
				} else {
					refresh = true;
				}
			}
		}
		
		synchronized (listener) {
			// Each listener is removed after it is notified, so the next sync starts with an empty
			// list and callers must pass their listeners again.
			for (Iterator<SyncListener> iterator = listener.iterator(); iterator.hasNext();) {
				iterator.next().onSyncFinished ();
				iterator.remove();
			}
		}
		
		MainFragmentActivity.refresh(refresh);
		// Integer division truncates the time, so 2500 ms is logged as 2 seconds.
		CustomLog.i(TAG, "Sync finished in " + ((System.currentTimeMillis() - syncDuration) / 1000) + " seconds");
		
		if (context instanceof FragmentActivity) {
			DialogFragment.dismissDialog (((FragmentActivity) context), R.string.msg_syncInProgress);
		}
	}

	/**
	 * One sync entry: local metadata with a status, raw fields parsed from the delta JSON, or an
	 * xml file.
	 */
	public static class Item {

		public XmlFile xmlFile;
		
		public enum Status {
			DELETED, NEW, UPDATED
		}

		public String id;
		public String name;
		public String path;
		public Date modified;
		public Date created;
		public String link;
		public ArrayList<String> links;
		public Status status;
		public Metadata metadata;
		public String metadataString;
		public String error;
		/**
		 * Any item still false when onSyncMetadataFinished runs stops the anchor from being saved.
		 */
		public boolean synced = false;
	}

	/**
	 * Only timestamp and items are filled in by this class.
	 */
	public class Delta {

		public Timestamp timestamp;

		public ArrayList<Item> deleted = new ArrayList<Item>();
		public ArrayList<Item> new_ = new ArrayList<Item>();
		public ArrayList<Item> updated = new ArrayList<Item>();
		public ArrayList<Item> items = new ArrayList<Item>();
	}
	
	/**
	 * Writes one line per item, using metadata fields when they are present and the raw server
	 * fields otherwise.
	 */
	private void log (ArrayList<Item> items) {
		
		StringBuilder builder = new StringBuilder ("Synchronize:");
		
		if (items != null && items.size() > 0) {
			for (Item item : items) {
				if (item.metadata != null) {
					builder.append ("\n[" + item.status + "] name: " + item.metadata.filename + ", path: " + item.metadata.path + ", nodeId: " + item.metadata.id);
				} else {
					builder.append ("\n[" + item.status + "] name: " + item.name + ", path: " + item.path + ", nodeId: " + item.id);
				}
			}
		}
		
		CustomLog.i (TAG, builder.toString ());
	}
	
	/**
	 * Turns each object in the named array into an Item with the given status and appends it; JSON
	 * keys that are not recognized are ignored.
	 */
	private void fillItemList(JSONObject json, String key,
			ArrayList<Item> items, Item.Status status) {

		try {

			JSONArray jsonArray = json.getJSONArray(key);
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject object = jsonArray.getJSONObject(i);

				@SuppressWarnings("unchecked")
				Iterator<String> keys = object.keys();

				Item item = new Item();
				item.status = status;

				while (keys.hasNext()) {
					String itemKey = keys.next();
					if ("id".equals(itemKey)) {
						item.id = (String) object.get(itemKey);
						
					} else if ("path".equals(itemKey)) {
						item.path = (String) object.get(itemKey);
						// The name is derived from the last path segment, for example "/a/b/c.pdf"
						// gives "c.pdf"; a non-empty name key wins in either key order.
						if (item.path != null && (item.name == null || "".equals (item.name))) {
							item.name = new File (item.path).getName();
						}
					} else if ("link".equals(itemKey)) {
						item.link = (String) object.get(itemKey);

					} else if ("metadata".equals(itemKey)) {
						item.metadataString = (String) object.get(itemKey);
						
					} else if ("name".equals(itemKey)) {
						item.name = (String) object.get(itemKey);
						
					} else if ("modified".equals(itemKey)) {
						item.modified = DateUtils.parse((String) object.get(itemKey));
						
					} else if ("created".equals(itemKey)) {
						item.created = DateUtils.parse((String) object.get(itemKey));
					}
				}
				
				if (item != null) {
					items.add(item);
				}
			}
		} catch (JSONException e) {
			// A JSONException stops reading the remaining elements, but items added earlier stay
			// in the list.
			CustomLog.e(TAG, e.getMessage());
		}
	}
}
