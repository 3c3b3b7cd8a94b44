/*
 * Runs a two-way metadata sync with a server, and only after a background check finds the app
 * version current. executeSync keeps one shared static AsyncTask, so a new request joins a running
 * sync instead of starting another. Local rows marked N, U or D are sent first through
 * SyncMetadata, and its completion then asks for the server delta; with nothing local, the delta
 * is asked for at once. onResponse parses the delta, deletes removed items locally and passes the
 * rest to SyncMetadata, whose result is written to StaticMetadataDB before syncFinished. Listeners
 * live in the static SyncListener.listener collection, which syncFinished notifies and clears, and
 * a new anchor is stored only when the sync succeeded.
 */
package com.zalvovo.app.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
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
 * onResponse receives the delta web call, and onSyncMetadataFinished receives each SyncMetadata
 * pass.
 */
public class SyncTask implements WebUtil.CallWebServiceInterface, WebUtil.SyncMetadataInterface {

	private static final String	TAG					= SyncTask.class.getSimpleName();
	/**
	 * Static, so it is shared by every SyncTask instance; executeSync and isActive read it to tell
	 * whether a sync is still under way.
	 */
	private static AsyncTask<Void, Void, Void> asyncTask;
	protected Context			context;
	/**
	 * Starts from the stored anchor, is replaced by the delta's timestamp in onResponse, and is
	 * saved as the next anchor in syncFinished when positive.
	 */
	public Timestamp			timestamp;
	/**
	 * Built up in place: the sync target and the from parameter are appended to it in
	 * doInBackground.
	 */
	private String				syncDelta			= WebUtil.getDeltaUrl();
	private long				syncDuration;
	/**
	 * Starts true and is set false as soon as any item returned by SyncMetadata is unsynced;
	 * nothing here sets it back, and syncFinished stores the anchor only while it is true.
	 */
	protected boolean synchonizationSuccessful = true;

	/**
	 * When non-empty, it is appended to the delta URL before the from parameter.
	 */
	private String syncTarget = null;

	public SyncTask(FragmentActivity context) {
		this(context, (SyncListener[])null);
	}
	
	public SyncTask(FragmentActivity context, SyncListener listener) {
		this(context, listener != null ? new SyncListener[] { listener } : null);
	}

	public SyncTask(FragmentActivity context, SyncListener[] listener) {
		this((Context)context, listener);
	}
	
	public SyncTask(Context context) {
		this(context, (SyncListener[])null);
	}

	/**
	 * Listeners go into the static list shared with every other SyncTask and stay there until
	 * syncFinished or start clears it; a null array adds none.
	 */
	public SyncTask(Context context, SyncListener[] listener) {
		this.context = context;
		if(listener != null) {
			for (SyncListener syncListener : listener) {
				SyncListener.listener.add(syncListener);
			}
		}
	}

	public void start() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean upToDate = false;
				// Any failure while getting the ticket or checking the version counts as not up to
				// date, so the sync does not run.
				try {
					String alfTicket = WebUtil.getAlfTicket(context);
					upToDate = WebUtil.isAppVersionUpToDate(context, alfTicket);
				} catch(Exception e) {
					CustomLog.e(TAG, e);
				}

				return upToDate;
			}

			@Override
			protected void onPostExecute(Boolean upToDate) {
				if(upToDate) {
					executeSync();
				} else if(!isActive()) {
					// No sync runs for the listeners, so none is kept for a later one.
					SyncListener.listener.clear();
				}
			}
		}.execute();
	}

	/**
	 * Start Synchronization if not already in progress
	 */
	private void executeSync() {

		// RUNNING returns so the caller joins the current sync. PENDING means a task was built but
		// never executed, so it is started instead of building another. FINISHED falls through and
		// a new task is built.
		if (asyncTask != null) {
			switch (asyncTask.getStatus()) {
				case RUNNING:
					return;
				case PENDING:
					asyncTask.execute();
					return;
				default:
					break;
			}
		}

		asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				syncDuration = System.currentTimeMillis();
				for (SyncListener listener : SyncListener.listener) {
					listener.onSyncStarted();
				}
				// The progress dialog is shown only for an activity context; syncFinished or the
				// failure path below dismisses it by the same TAG.
				if(context instanceof FragmentActivity) {
					new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setTag(TAG).setMessage(R.string.msg_syncInProgress).build()
							.show((MasterFragmentActivity)context);
				}
			}

			@Override
			protected Void doInBackground(Void... voids) {
				
				if(!TextUtils.isEmpty(syncTarget)) {
					syncDelta += syncTarget;
				}

				// Example: an anchor of 1700000000000 turns the URL into base, target, then
				// "?from=1700000000000". An anchor of 0 or less sends no from parameter and leaves
				// timestamp at 0, so no anchor is saved unless the delta supplies one.
				long anchor = AccountUtil.getAnchor();
				if (anchor > 0) {
					timestamp = new Timestamp(anchor);
					syncDelta = syncDelta.concat("?from=" + timestamp.getTime());
				} else {
					timestamp = new Timestamp(0);
				}
				
				try {
					// The same map is reused, and each put replaces the status filter, giving
					// three separate selects for new, updated and deleted rows.
					Map<String, String> properties = new HashMap<String, String>();
					properties.put("status", MetadataOpenHelper2.Status.N.name());
					ArrayList<Metadata> newItemList = StaticMetadataDB.select(context, properties, false);
					properties.put("status", MetadataOpenHelper2.Status.U.name());
					ArrayList<Metadata> updItemList = StaticMetadataDB.select(context, properties, false);
					properties.put("status", MetadataOpenHelper2.Status.D.name());
					ArrayList<Metadata> delItemList = StaticMetadataDB.select(context, properties, true);
	
					// Local changes are pushed first with syncAgain true, so the delta is only
					// requested after the upload, from onSyncMetadataFinished; with no local
					// changes the delta is requested straight away and answered in onResponse.
					if (newItemList.size() + updItemList.size() + delItemList.size() > 0) {
						ArrayList<Item> items = new ArrayList<Item>();
						addItems(items, newItemList, Item.Status.NEW);
						addItems(items, updItemList, Item.Status.UPDATED);
						addItems(items, delItemList, Item.Status.DELETED);
	
						if (App.isDebugging()) {
							log(items);
						}
						
						new SyncMetadata(SyncTask.this, true, context).execute(items.toArray(new Item[items.size()]));
					}
					else {
						URL url = new URL(syncDelta);
						new WebUtil.CallWebService(context, url, WebUtil.WebService.callWebServiceForResult).setListener(
								SyncTask.this).execute();
					}
				
				} catch(Exception e) {
					CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					// syncFinished is not reached on this path, so the progress dialog is
					// dismissed here, on the main thread.
					if(context instanceof FragmentActivity) {
						((FragmentActivity)context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogFragment.dismissDialog((FragmentActivity)context, TAG);
							}
						});
					}
				}
				return null;
			}
		};
		
		// A false result returns without executing, which leaves the task PENDING for the next
		// executeSync. A NoInternetConnection is ignored and the task runs anyway.
		try {
			if(!WebUtil.checkInternetConnectivity(context, true, asyncTask)) {
				return;
			}
		} catch (NoInternetConnection e) {}
	
		asyncTask.execute();
	}

	/**
	 * Wraps each Metadata in an Item with the given status and appends it, keeping the list's
	 * order.
	 */
	protected void addItems(ArrayList<Item> items, ArrayList<Metadata> metadataSet, Item.Status status) {
		for(Metadata metadata : metadataSet) {
			addItem(items, metadata, status);
		}
	}

	protected void addItem(ArrayList<Item> items, Metadata metadata, Item.Status status) {
		Item item = new Item();
		item.status = status;
		item.metadata = metadata;
		items.add(item);
	}


	/**
	 * Items from the local store are logged by their metadata fields; items parsed from the delta
	 * have no metadata and are logged by their own fields.
	 */
	private void log(ArrayList<Item> items) {
		StringBuilder sb = new StringBuilder("Synchronize:");
		if (items != null && items.size() > 0) {
			for (Item item : items) {
				if(item.metadata != null) {
					sb.append("\n[" + item.status + "] name: " + item.metadata.filename + ", path: " + item.metadata.path + ", nodeId: "
							+ item.metadata.id);
				} else {
					sb.append("\n[" + item.status + "] name: " + item.name + ", path: " + item.path + ", nodeId: "
							+ item.id);
				}
			}
		}
		CustomLog.i(TAG, sb.toString());
	}

	/**
	 * True from the moment the task is created until it is FINISHED, so a PENDING task also counts
	 * as active.
	 */
	public static boolean isActive() {
		synchronized (TAG) {
			return (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED);
		}
	}

	@Override
	public void onResponse(Result asyncTaskResult) {
		if(asyncTaskResult != null) {
			Delta delta = null;
			if ((asyncTaskResult.result instanceof String)) {
				JSONObject json = WebUtil.getJSONObject((String)asyncTaskResult.result);
				if (json != null) {
					Object object = null;
					try {
						// Keys are handled in whatever order the JSON gives them; the three item
						// arrays are read only when present and non-empty, and all their items go
						// into delta.items with their status.
						@SuppressWarnings("unchecked")
						final Iterator<String> keys = json.keys();
						delta = new Delta();
						while (keys.hasNext()) {
							String key = keys.next();
							object = json.get(key);
							if ("timestamp".equals(key)) {
								delta.timestamp = timestamp = new Timestamp(Long.parseLong((String)object));
							} else if ("deleted".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) {
								fillItemList(json, key, delta.items, Item.Status.DELETED);
							} else if ("new".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) {
								fillItemList(json, key, delta.items, Item.Status.NEW);
							} else if ("updated".equals(key) && !json.isNull(key) && json.getJSONArray(key).length() > 0) {
								fillItemList(json, key, delta.items, Item.Status.UPDATED);
							}
						}

						if (App.isDebugging()) {
							log(delta.items);
						}
						
						// Delete directly deleted items
						Iterator<Item> itemIterator = delta.items.iterator();
						while(itemIterator.hasNext()) {
							Item item = itemIterator.next();
							
							if (Item.Status.DELETED == item.status) {
								String path = item.path;
								if("".equals(FileExtensionFilter.getExtensionFromFile(item.path))) {
									path = item.path; 
								} else {
									path = new File(item.path).getParent(); 
								}
								
								item.metadata = StaticMetadataDB.select(context, item.id, path, item.name);
								
								if(item.metadata != null) {
									ContentProvider.deleteForGood(context, item.metadata);
								}								
								itemIterator.remove();
							}
						}
						
						// Listeners are told with null that items arrived, then the rest is
						// applied with syncAgain false, which ends in syncFinished; with nothing
						// left the sync ends here.
						if((delta.items != null) & (delta.items.size() > 0)) {
							for (SyncListener listener : SyncListener.listener) {
								listener.onItemReceived(null);
							}
							new SyncMetadata(SyncTask.this, false, context).execute(delta.items.toArray(new Item[delta.items.size()]));
						}
						else {
							syncFinished(false, delta.items);
						}
						return;
					} catch (JSONException e) {
						CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
					}
				}	
			}
		}
		
		syncFinished(false, null);
	}

	@SuppressWarnings("unchecked")
	private void fillItemList(JSONObject jsonObject, String key, ArrayList<Item> list, Item.Status status) {
		try {
			JSONArray jsonArray = jsonObject.getJSONArray(key);
			Item item = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Iterator<String> keys = json.keys();
				item = new Item();
				item.status = status;
				while (keys.hasNext()) {
					key = keys.next();
					Object value = json.get(key);
					if ("id".equals(key)) {
						item.id = (String)value;
					} else if ("path".equals(key)) {
						item.path = (String)value;
						if (item.path != null && (item.name == null || "".equals(item.name))) {
							item.name = new File(item.path).getName();
						}
					} else if ("link".equals(key)) {
						item.link = (String)value;
					} else if ("metadata".equals(key)) { 
						item.metadataString = (String)value;
					} else if ("name".equals(key)) { 
						item.name = (String)value;
					} else if ("modified".equals(key)) { 
						item.modified = DateUtils.parse((String)value);
					} else if ("created".equals(key)) { 
						item.created = DateUtils.parse((String)value);
					}
				}
				if (item != null) {
					list.add(item);
				}
			}
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		}
	}

	@Override
	public void onSyncMetadataFinished(final ArrayList<Item> result, final boolean syncAgain) {
		
		new AsyncTask<Item, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Item... params) {
				boolean reloadData = false;
				if(params != null) {
					ArrayList<Metadata> metadataSetNew = new ArrayList<Metadata>();
					ArrayList<Metadata> metadataSetUpdated = new ArrayList<Metadata>();
					ArrayList<Metadata> metadataSetDeleted = new ArrayList<Metadata>();
					ArrayList<XmlFile> xmlFileSet = new ArrayList<XmlFile>();
					for (Item item : params) {
						// One unsynced item is enough to mark the whole sync as unsuccessful.
						if(!item.synced) {
							synchonizationSuccessful = item.synced;
						}
						
						if(item.metadata != null && item.status != null) {
							
							switch(item.status) {
								case DELETED:
									metadataSetDeleted.add(item.metadata);
									break;
								case NEW:
									// A NEW item that already exists locally under the same path
									// and filename is updated rather than inserted again. An
									// uploaded one left the store, and the delta brings it back
									// as the server's node.
									if(ContentProvider.getMetadata(context, item.metadata.path, item.metadata.filename) != null) {
										metadataSetUpdated.add(item.metadata);
									} else if(!syncAgain) {
										metadataSetNew.add(item.metadata);
									}
									break;
								case UPDATED:
									metadataSetUpdated.add(item.metadata);
									break;
								default:
									break;
							}
						}
						else if(item.xmlFile != null){
							xmlFileSet.add(item.xmlFile);
						}
					}
					
					// Inserts, updates and deletes are applied in that order, and the store is
					// cleaned afterwards.
					StaticMetadataDB.insert(context, metadataSetNew);
					StaticMetadataDB.update(context, metadataSetUpdated);
					StaticMetadataDB.delete(context, metadataSetDeleted);
					
					StaticMetadataDB.clean(context);


					// A reload is needed when strings.xml has the default locale's display
					// language, such as "English", in its path, or when app.xml arrived; the first
					// match stops the scan.
					for(XmlFile xmlFile : xmlFileSet) {
						if(xmlFile.name == null && xmlFile.path != null) {
							xmlFile.name = new File(xmlFile.path).getName();
						}
						if("strings.xml".equals(xmlFile.name) && xmlFile.path.contains(Locale.getDefault().getDisplayLanguage())) {
							reloadData = true;
							break;
						}
						if("app.xml".equals(xmlFile.name)) {
							reloadData = true;
							break;
						}
					}
				}
				
				// The delta response comes back through onResponse, which ends in syncFinished.
				// reloadData from this pass is not carried over. Otherwise onPostExecute ends the
				// sync on the main thread.
				if(syncAgain) {
					try {
						new WebUtil.CallWebService(context, new URL(syncDelta), WebUtil.WebService.callWebServiceForResult).setListener(
						        SyncTask.this).execute();
					} catch (MalformedURLException e) {
						CustomLog.e(TAG, e.getMessage());
					}
				}
				else {
					return reloadData;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean reloadData) {
				// Null means this was the upload pass and the delta request now continues the
				// sync, so nothing finishes here.
				if(reloadData != null) {
					syncFinished(reloadData, result);
				}
			}
		}.execute(result.toArray(new Item[result.size()]));
	}

	@SuppressLint("NewApi")
	protected void syncFinished(boolean reloadData, List<Item> itemList) {
		long duration = System.currentTimeMillis() - syncDuration;
		CustomLog.i(TAG, "Sync finished in " + (duration / 1000) + " seconds");
		if(synchonizationSuccessful && timestamp.getTime() > 0) {
			AccountUtil.putAnchor(timestamp.getTime());
		}
		StaticMetadataDB.clean(context);
		boolean refreshCurrentFragment = false;
		
		MainFragmentActivity mainActivityInstance = MainFragmentActivity.getInstance();
		
		if(mainActivityInstance != null) {
			MasterFragment currentFragment = mainActivityInstance.getCurrentFragment();
			if(currentFragment != null && currentFragment.getAbstractFrame() != null && itemList != null && !itemList.isEmpty()) {
				Metadata rootMetadata = currentFragment.getAbstractFrame().getRootMetadata();
				if(rootMetadata != null) {
					for(Item item : itemList) {
						if(rootMetadata.equals(item.metadata)) {
							refreshCurrentFragment = true;
							break;
						}
					}
				}
				else {
					refreshCurrentFragment = true;
				}
			}
		}

		for (SyncListener listener : SyncListener.listener) {
			listener.onSyncFinished();
		}
		SyncListener.listener.clear();
		
		if(context instanceof FragmentActivity) {
			DialogFragment.dismissDialog((FragmentActivity)context, TAG);
		}
		
		if(reloadData) {
			MainFragmentActivity.resetInitialFragment();
		} else {
			MainFragmentActivity.refresh(refreshCurrentFragment);
		}
	}

	/**
	 * An item either wraps local metadata or carries the fields parsed from the delta; xmlFile and
	 * synced are read when SyncMetadata's result is applied.
	 */
	public static class Item {
		public Date created;
		public String error;

		public String id;
		public String link;
		public String metadataString;
		public String name;
		public String path;
		public boolean synced = false;
		public Status status;
		public ArrayList<String> links;
		public Metadata metadata;
		public XmlFile xmlFile;
		public Date modified;
		public enum Status {
			DELETED, NEW, UPDATED;
		}
	}

	/**
	 * Only items and timestamp are filled and read by the code here.
	 */
	public class Delta {
		public ArrayList<Item> deleted = new ArrayList<SyncTask.Item>();
		public ArrayList<Item> new_ = new ArrayList<SyncTask.Item>();
		public Timestamp timestamp;
		public ArrayList<Item> updated = new ArrayList<SyncTask.Item>();
		public ArrayList<Item> items = new ArrayList<SyncTask.Item>();
	}
}
