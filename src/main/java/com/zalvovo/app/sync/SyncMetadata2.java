/*
 * Synchronizes a batch of items with the server in a background task and hands the resulting list
 * to a listener on completion. With syncAgain false, doInBackground fetches each NEW or UPDATED
 * item's metadata by id. With syncAgain true, it pushes local state: it uploads new files, posts
 * updated metadata or sends deletions. Each item runs on its own thread, and a CyclicBarrier holds
 * the task thread until every worker has added its result. Server replies are turned into Metadata
 * or XmlFile objects, and the referenced files are downloaded under the storage root.
 */
package com.zalvovo.app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.exceptions.AppOutOfDate;
import com.zalvovo.app.exceptions.HttpException;
import com.zalvovo.app.exceptions.NoInternetConnection;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlFile;
import com.zalvovo.app.sync.SyncTask2.Item;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for synchronizing the metadata of the given items with the server.
 * 
 */
public class SyncMetadata2 extends AsyncTask<Item, Void, ArrayList<Item>> {

	private static final String TAG = SyncMetadata2.class.getSimpleName();
	private WebUtil.SyncMetadataInterface2 listener = null;
	/**
	 * Nothing in this class reassigns this flag, so items are processed on separate threads and
	 * callAwait really waits.
	 */
	private boolean useBarrier = true;
	private Context context = null;
	/**
	 * Chooses between fetching (false) and pushing (true) in processItem, and is handed back to
	 * the listener unchanged.
	 */
	private boolean syncAgain = false;

	private SyncMetadata2(final WebUtil.SyncMetadataInterface2 aListener,
			boolean isSyncAgain) {
		listener = aListener;
		syncAgain = isSyncAgain;
	}

	/**
	 * The context is required by every WebUtil call and ticket lookup made while processing.
	 */
	public SyncMetadata2(final WebUtil.SyncMetadataInterface2 aListener,
			boolean isSyncAgain, final Context aContext) {
		this(aListener, isSyncAgain);
		context = aContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ArrayList<Item> doInBackground(Item... params) {
		ArrayList<Item> items = null;
		if (params != null) {
			items = new ArrayList<Item>();
			// With three items the barrier has four parties, so it trips only after all three
			// workers and this thread have called await. With zero items it has one party, and the
			// await below returns at once.
			final CyclicBarrier barrier = new CyclicBarrier(params.length + 1); // +1 for the calling thread's own await
			for (final Item item : params) {
				if (useBarrier) {
					final ArrayList<Item> list = items;
					new Thread() {
						@Override
						public void run() {
							final Item returnValue = processItem(item, barrier);
							// Workers finish in any order, so the list is guarded against
							// concurrent adds, and its order follows completion rather than input
							// order.
							synchronized (list) {
								list.add(returnValue);
							}
							// Awaiting only after the add guarantees the list is complete when the
							// task thread passes its own await.
							callAwait(barrier);
						}
					}.start();
				} else {
					items.add(processItem(item, null));
				}
			}
			callAwait(barrier);
		}
		// Null when no params were given, and the listener then receives null.
		return items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ArrayList<Item> result) {
		if (listener != null)
			listener.onSyncMetadataFinished(result, syncAgain);
	}

	/**
	 * Never throws: every exception is logged and the item is returned with whatever state it
	 * reached, so synced stays false unless a step succeeded.
	 */
	private Item processItem(Item item, CyclicBarrier barrier) {
		try {
			String response = null;
			if (!syncAgain) {
				switch (item.status) {
				case NEW:
				case UPDATED:
					URL url = new URL(WebUtil.getSyncMetadataUrl() + "?id="
							+ item.id + "&alf_ticket="
							+ WebUtil.getAlfTicket(context));
	
					// Fetch mode reads the server's current metadata for the item by its id.
					response = WebUtil.callWebServiceForResult(url,
							WebUtil.RequestMethod.GET.name(), context);
					break;
				case DELETED:
					//This case shouldn't happen
					CustomLog.e(TAG, "This shouldn't be possible");
					break;
				}
			} else {
				switch (item.status) {
				case NEW:
					// The upload sets synced directly and leaves response null, so a failed upload
					// reaches the failure log below.
					item.synced = handleNewItem(item.metadata, context);
					break;
				case UPDATED:
					// Makes sure the item's directory exists on the server before its metadata is
					// posted. A failed mkdir is not fatal here; only success is logged.
					URL url = new URL(WebUtil.getMkdirUrl()
							+ URLEncoder.encode(item.metadata.getMetadataValue(Metadata.Item.PATH), "UTF-8")
							+ "?alf_ticket=" + WebUtil.getAlfTicket(context));
					boolean success = WebUtil.callWebService(url,
							context, WebUtil.RequestMethod.POST.name());
					if (success)
						CustomLog.i(TAG, "Directory successfully created: " + item.metadata.getMetadataValue(Metadata.Item.PATH));
	
					url = new URL(WebUtil.getSyncMetadataUrl() + "?id="
							+ item.metadata.getMetadataValue(Metadata.Item.ID)
							+ "&alf_ticket="
							+ WebUtil.getAlfTicket(context));
	
					// Only the custom values are sent, in contrast to handleNewItem, which posts
					// the full toJson form.
					response = WebUtil.callJsonWebServiceForResult(url,
							item.metadata.toJsonCustomValues().toString().getBytes(),
							WebUtil.RequestMethod.POST.name(), context);
					break;
				case DELETED:
					url = new URL(WebUtil.getSyncMediaUrl() + "?id="
							+ item.metadata.getMetadataValue(Metadata.Item.ID)
							+ "&alf_ticket="
							+ WebUtil.getAlfTicket(context));
	
					response = WebUtil.callJsonWebServiceForResult(url,
							item.metadata.toJsonCustomValues().toString().getBytes(),
							WebUtil.RequestMethod.DELETE.name(), context);
					break;
				}
			}
			if (response != null) {
				JSONObject object = WebUtil.getJSONObject(response);
				if (object != null) {
					// The mimetype chooses how the reply is read: the matching type is rebuilt as
					// Metadata, and anything else is taken as an XmlFile description.
					if ("application/vnd.zalvovo.sam".equals(object.get("mimetype"))){
						item.metadata = Reflection.newInstance(context, Metadata.class, JSONObject.class, object);
						
						// Each linked resource is fetched through downloadAndSaveIfNew, which
						// decides whether a local copy is needed.
						if (item.metadata.links != null) {
							for (Metadata.Link link : item.metadata.links) {
								WebUtil.downloadAndSaveIfNew(link, context);
							}
						}

						if (item.link != null) {
							downloadFile(item, context);
						}
					} else {
						item.xmlFile = new XmlFile(object);
	
						downloadFile(item, context);
					}
					// Set even if a download inside downloadFile logged an error, because
					// downloadFile catches ticket, URL and timeout failures itself.
					item.synced = true;
					return item;
				}
			}
			if (response != null && item.status == Item.Status.DELETED) {
				CustomLog.i(TAG, "Metadata: " + item.metadata.getMetadataValue(Metadata.Item.ID) + " successfully deleted.");
			} else if(response == null && !item.synced){
				CustomLog.e(TAG, "Failed to retrieve metadata: " + item.name);
			}
		} catch (MalformedURLException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		} catch (SocketTimeoutException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		} catch (IOException e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		} catch (Exception e) {
			CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
		}
		return item;
	}

	/**
	 * Downloads the given file for the given item and stores it as a new file
	 * 
	 * @param item
	 *            The item to download the file for.
	 * @param context
	 *            The current context.
	 * @return The data of the loaded file or null in any error case.
	 * @throws NoInternetConnection
	 *            Thrown in case no internet connection is available.
	 * @throws IOException
	 *             Thrown in case of an IOException.
	 * @throws HttpException
	 *             Thrown in case of an http exception.
	 * @throws AppOutOfDate
	 *             Thrown in case this application is out of date.
	 */
	private static String downloadFile(Item item, final Context context)
			throws IOException, NoInternetConnection, HttpException,
			AppOutOfDate {
		String response = null;
		if (item != null && item.link != null) {
			String link = item.link;
			// Spaces in the server link are sent as "+", so "a b.pdf" is requested as "a+b.pdf".
			if (link.contains(" ")) { // Replace all empty spaces &#32; with +
				link = link.replaceAll(" ", "+");
			}
			try {
				URL url = new URL(WebUtil.addAlfTicket(WebUtil.getSyncUrl()
						+ link, context));
				byte[] data = WebUtil.callWebServiceForBytes(url,
						WebUtil.RequestMethod.GET.name(), context);
				// The raw bytes are what get saved; the UTF-8 string is only the return value.
				response = new String(data, "UTF-8");
				if (response == null) {
					CustomLog.e(TAG, "Error downloading file: " + item.link);
				} else {
					String destinationPath = null;
					// Items with metadata are saved to path/filename; items without metadata fall
					// back to item.path and skip the root check below.
					if(item.metadata != null){
						destinationPath = item.metadata.path + "/" + item.metadata.filename;
					}else{
						destinationPath = item.path;
					}
					if(destinationPath == null)
						CustomLog.e(TAG, "Unable to create destination path: " + item.name + " --> File not saved.");
					else if (item.metadata != null && !isInsideRoot(destinationPath))
						CustomLog.e(TAG, "Destination path outside of storage directory: " + item.name + " --> File not saved.");
					else
						FileUtils.saveFile(destinationPath, data);
				}
			} catch (NoValidTicket e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} catch (MalformedURLException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} catch (SocketTimeoutException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
		}
		return response;
	}

	/**
	 * Both paths are canonicalized, so ".." segments and symlinks are resolved before they are
	 * compared.
	 */
	private static boolean isInsideRoot(String relativePath) throws IOException {
		String root = new File(SystemInfo.getRootUrl()).getCanonicalPath();
		String target = new File(SystemInfo.getRootUrl() + relativePath).getCanonicalPath();
		// The trailing separator stops a sibling such as "/sd/app2" from matching root "/sd/app".
		// With root "/sd/app/", "docs/a.pdf" resolves to "/sd/app/docs/a.pdf" and passes, while
		// "../x" resolves to "/sd/x" and fails.
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return target.equals(root) || target.startsWith(prefix);
	}

	/**
	 * A broken or interrupted barrier is only logged, so the caller continues without waiting for
	 * the other parties.
	 */
	private void callAwait(CyclicBarrier barrier) {
		if (useBarrier) {
			try {
				barrier.await();
				CustomLog.i(TAG, "Barrier crossed");
			} catch (BrokenBarrierException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			} catch (InterruptedException e) {
				CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
			}
		}
	}

	/**
	 * Handles a new file that has to be uploaded.
	 * 
	 * @param metadata
	 *            The metadata of the file to be uploaded.
	 * @param context
	 *            The current application context.
	 * @return True if the file and its metadata were successfully uploaded.
	 * @throws NoInternetConnection
	 *             Thrown in case of no internet connection.
	 * @throws HttpException
	 *             Thrown in case of a http exception.
	 * @throws AppOutOfDate
	 *             Thrown in case this application is out of date.
	 */
	public static boolean handleNewItem(Metadata metadata, Context context)
			throws NoInternetConnection, HttpException, AppOutOfDate {
		boolean result = false;
		RandomAccessFile file = null;
		try {
			boolean success = WebUtil.callWebService(
					context,
					new URL(WebUtil.getMkdirUrl()
							+ WebUtil.encode(metadata.path) + "?alf_ticket="
							+ WebUtil.getAlfTicket(context)),
					WebUtil.RequestMethod.POST.name());
			if (success) {
				// Read the file as binary data.
				file = new RandomAccessFile(new File(SystemInfo.getRootUrl() + metadata.path
						+ File.separator + metadata.filename), "r");
				// The length is cast to int, so the file is read whole into memory in a single
				// read call.
				byte[] data = new byte[(int) file.length()];
				file.read(data);
				String path = WebUtil.encode(metadata.path + File.separator
						+ metadata.filename);
				URL mediaUrl = new URL(WebUtil.getSyncMediaUrl() + path
						+ "?alf_ticket="
						+ WebUtil.getAlfTicket(context));
				String response = WebUtil.callByteWebServiceForResult(mediaUrl,
						data, "application/vnd.zalvovo.sam", WebUtil.RequestMethod.POST.name(),
						context);
				if (response != null) {
					JSONObject json = new JSONObject(response);
					// A reply without the id field throws JSONException and leaves the result
					// false.
					String id = json.getString(Metadata.Item.ID.getName());
					if (id != null) {
						URL url = new URL(WebUtil.getSyncMetadataUrl() + "?id="
								+ id + "&alf_ticket="
								+ WebUtil.getAlfTicket(context));
						String metadataResponse = WebUtil
								.callJsonWebServiceForResult(url, metadata
										.toJson().toString().getBytes(),
										WebUtil.RequestMethod.POST.name(), context);
						if (metadataResponse != null) {
							// The file was successfully uploaded
							ContentProvider
									.deleteForGood(context, metadata);
							result = true;
						}
					}
				}
			}
		} catch (NoValidTicket e) {
			CustomLog.e(TAG, e.getMessage(),
					Thread.currentThread().getStackTrace());
		} catch (FileNotFoundException e) {
			CustomLog.e(TAG, e.getMessage());
		} catch (IOException e) {
			CustomLog.e(TAG, e.getMessage());
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		} finally {
			// Closes the file on every path, including the exceptions that propagate.
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					CustomLog.e(TAG, e.getMessage());
				}
			}
		}
		return result;
	}
}
