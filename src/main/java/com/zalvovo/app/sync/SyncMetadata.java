/*
 * Syncs a batch of sync items with a remote web service in an AsyncTask and hands the processed
 * list to a listener when done. doInBackground gives each item its own worker thread when
 * useBarrier is set, and a CyclicBarrier holds the task thread until every worker has added its
 * result. processItem picks a request from the syncAgain flag and the item status: a first pass
 * fetches remote metadata, while a second pass uploads new items, posts updated metadata or
 * deletes. JSON replies become Metadata or XmlFile data, and content is written only to paths that
 * isInsideRoot places under SystemInfo.getRootUrl.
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

@SuppressWarnings("deprecation")
public class SyncMetadata extends AsyncTask<SyncTask.Item, Void, ArrayList<SyncTask.Item>>
{
    /**
     * Log tag used by every CustomLog call in this class.
     */
    private static final String TAG = SyncMetadata.class.getSimpleName();

    /**
     * Only set here and never changed: when true each item runs on its own thread and callAwait
     * blocks on the barrier; when false items run one after another and callAwait does nothing.
     */
    private boolean useBarrier = true;
    /**
     * Selects the pass: false fetches metadata for NEW and UPDATED items, true pushes local
     * changes; the value is also handed back to the listener unchanged.
     */
    private boolean syncAgain = false;
    /**
     * May be null, in which case onPostExecute drops the results.
     */
    private WebUtil.SyncMetadataInterface listener;
    /**
     * Set only by the public constructor and used for every web call and file save.
     */
    private Context context;

    /**
     * Leaves context null; it is reached only through the public constructor.
     */
    private SyncMetadata(WebUtil.SyncMetadataInterface listener, boolean syncAgain)
    {
        this.listener = listener;
        this.syncAgain = syncAgain;
    }

    public SyncMetadata(WebUtil.SyncMetadataInterface callback, boolean syncAgain, Context context)
    {
        this(callback, syncAgain);
        this.context = context;
    }

    @Override
    protected ArrayList<SyncTask.Item> doInBackground(final SyncTask.Item... items)
    {
        // A null varargs array gives null to onPostExecute; an empty array gives a one-party
        // barrier, so the final callAwait returns at once with an empty list.
        if (items == null) return null;

        // Shared by all workers, so each add runs inside synchronized(tempItems); results are in
        // completion order, not input order.
        final ArrayList<SyncTask.Item> tempItems = new ArrayList<>();
        // One party per worker plus one for the task thread, e.g. 3 items give 4 parties, and the
        // barrier trips only when all 3 workers and the task thread have called await.
        final CyclicBarrier barrier = new CyclicBarrier(items.length + 1);

        for (final SyncTask.Item item : items)
        {
            if (useBarrier)
            {
                // Each worker captures its own final item, stores the result under the list lock
                // and then joins the barrier.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        SyncTask.Item processed = processItem(item);
                        synchronized (tempItems)
                        {
                            tempItems.add(processed);
                        }
                        callAwait(barrier);
                    }
                }.start();
            }
            else
            {
                // Sequential path: only the task thread touches the list, so no lock is taken.
                tempItems.add(processItem(item));
            }
        }

        // this will wait all threads to finish and then continue
        callAwait(barrier);

        // AsyncTask passes this list to onPostExecute on the main thread.
        return tempItems;
    }

    @Override
    protected void onPostExecute(ArrayList<SyncTask.Item> items)
    {
        if (listener != null)
        {
            listener.onSyncMetadataFinished(items, syncAgain);
        }
    }

    /**
     * Never throws. Every failure is logged and the item is returned unchanged, so its worker
     * thread still reaches the barrier. synced is set only when a JSON reply was handled or a new
     * item was uploaded.
     */
    private SyncTask.Item processItem(SyncTask.Item item)
    {
        try
        {
            String result = null;

            if (!syncAgain)
            {
                // First pass: NEW and UPDATED items are fetched by item.id with a GET; a DELETED
                // item is only logged and result stays null.
                switch (item.status)
                {
                    case NEW:
                    case UPDATED:
                        URL url = new URL(WebUtil.getSyncMetadataUrl() + "?id=" + item.id + "&alf_ticket=" + WebUtil.getAlfTicket(context));
                        result = WebUtil.callWebServiceForResult(url, WebUtil.RequestMethod.GET.name(), context);
                        break;

                    case DELETED:
                        CustomLog.e(TAG, "This shouldn't be possible");
                        break;
                }
            }
            else
            {
                // Second pass: NEW items are uploaded by handleNewItem and leave result null, so
                // the JSON handling below is skipped for them.
                switch (item.status)
                {
                    case NEW:
                        item.synced = handleNewItem(item.metadata, context);
                        break;

                    case UPDATED:
                        // create the directory first
                        URL dirUrl = new URL(WebUtil.getMkdirUrl() + URLEncoder.encode(item.metadata.getMetadataValue(Metadata.Item.PATH), "UTF-8") + "?alf_ticket=" + WebUtil.getAlfTicket(context));
                        // A failed mkdir is not logged; the metadata upload still goes ahead.
                        if (WebUtil.callWebService(dirUrl, context, WebUtil.RequestMethod.POST.name()))
                        {
                            CustomLog.i(TAG, "Directory successfully created: " + item.metadata.getMetadataValue(Metadata.Item.PATH));
                        }
                        // The node is addressed by the metadata id rather than item.id, and the
                        // body is the custom values JSON as bytes in the platform default charset.
                        URL url = new URL(WebUtil.getSyncMetadataUrl() + "?id=" + item.metadata.getMetadataValue(Metadata.Item.ID) + "&alf_ticket=" + WebUtil.getAlfTicket(context));
                        result = WebUtil.callJsonWebServiceForResult(
                                url,
                                item.metadata.toJsonCustomValues().toString().getBytes(),
                                WebUtil.RequestMethod.POST.name(),
                                context
                        );
                        break;

                    case DELETED:
                        // Deletion sends a DELETE with the custom values to the media endpoint;
                        // any non-null reply counts as a successful delete in the log below.
                        result = WebUtil.callJsonWebServiceForResult(
                                new URL(WebUtil.getSyncMediaUrl() + "?id=" + item.metadata.getMetadataValue(Metadata.Item.ID) + "&alf_ticket=" + WebUtil.getAlfTicket(context)),
                                item.metadata.toJsonCustomValues().toString().getBytes(),
                                WebUtil.RequestMethod.DELETE.name(),
                                context
                        );
                        break;
                }
            }


            // A reply that parses to a JSON object marks the item synced and returns it; a null
            // reply or one getJSONObject turns into null falls through to the logging below.
            if (result != null)
            {
                JSONObject json = WebUtil.getJSONObject(result);
                if (json != null)
                {
                    // json.get throws JSONException when the mimetype key is missing, which the
                    // catch below logs. A matching mimetype means the reply is metadata: it is
                    // rebuilt through Reflection.newInstance, its links are fetched if new, and
                    // the item's own link goes through downloadFile.
                    if ("application/vnd.zalvovo.sam".equals(json.get("mimetype")))
                    {
                        item.metadata = Reflection.newInstance(context, Metadata.class, JSONObject.class, json);

                        if (item.metadata.links != null)
                            for (Metadata.Link link : item.metadata.links)
                                WebUtil.downloadAndSaveIfNew(link, context);
                        if (item.link != null)
                            downloadFile(item, context);
                    }
                    else // any other file: keep its xml descriptor and download the content
                    {
                        item.xmlFile = new XmlFile(json);
                        // Metadata path and filename win, e.g. path docs and filename a.txt give
                        // docs/a.txt; without metadata item.path is used.
                        String fileName = item.metadata != null ? item.metadata.path + "/" + item.metadata.filename : item.path;
                        // Checked before writing so a name containing .. cannot be written outside
                        // the root.
                        if (isInsideRoot(fileName))
                        {
                            FileUtils.downloadFile(item.id, new File(SystemInfo.getRootUrl(), fileName), context);
                        }
                        else
                        {
                            CustomLog.e(TAG, "Invalid destination path: " + item.name + " --> File not saved.");
                        }
                    }

                    item.synced = true;
                    return item;
                }
            }

            // Reached only when no JSON object was handled: a DELETED item with a reply logs
            // success, and a missing reply logs failure unless synced is set, as after a
            // successful handleNewItem.
            if (result != null && item.status == SyncTask.Item.Status.DELETED)
            {
                CustomLog.i(TAG, "Metadata: " + item.metadata.getMetadataValue(Metadata.Item.ID) + " successfully deleted.");
            }
            else if (result == null && !item.synced)
            {
                CustomLog.e(TAG, "Failed to retrieve metadata: " + item.name);
            }
        }
        catch(MalformedURLException e)
        {
            // Every exception type is handled alike: logged with the current stack, then the item
            // is returned as it is.
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch(SocketTimeoutException e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch (JSONException e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch (IOException e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch (Exception e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }

        return item;
    }

    /**
     * Fetches item.link from the sync URL with the auth parameter added and saves the reply text
     * under the root, returning the reply or null when the item, link or reply is missing.
     * NoValidTicket, malformed-URL and timeout errors are logged here; other IO and web errors
     * propagate to processItem.
     */
    private static String downloadFile(SyncTask.Item item, Context context)
            throws IOException, NoInternetConnection, HttpException, AppOutOfDate
    {

        if (item == null) return null;

        String link = item.link;

        if (link == null) return null;

        // Spaces become plus signs before the link is appended, e.g. my file.txt becomes
        // my+file.txt.
        if (link.contains(" "))
        {
            link = link.replaceAll(" ", "+");
        }

        String result = null;
        try
        {
            URL url = new URL(WebUtil.addAlfTicket(WebUtil.getSyncUrl() + link, context));

            // get it from alfresco
            result = WebUtil.callWebServiceForResult(
                    url,
                    WebUtil.RequestMethod.GET.name(),
                    context);
            if (result == null)
            {
                CustomLog.e(TAG, "Error downloading file: " + item.link);
            }
            else // save it to file
            {
                String filePath = null;
                // Same destination rule as processItem; a null item.path is refused by the check
                // below.
                if (item.metadata != null)
                {
                    filePath = item.metadata.path + "/" + item.metadata.filename;
                }
                else
                {
                    filePath = item.path;
                }

                if (filePath != null && isInsideRoot(filePath))
                {
                    // The reply string is stored as bytes in the platform default charset.
                    FileUtils.saveFile(filePath, result.getBytes());
                }
                else
                {
                    CustomLog.e(TAG, "Unable to create destination path: " + item.name + " --> File not saved.");
                }
            }
        }
        catch (NoValidTicket e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch(MalformedURLException e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch (SocketTimeoutException e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        return result;
    }

    /**
     * Resolves relativePath against the root and compares canonical paths, so .. segments are
     * resolved first. With root /data/app, docs/a.txt gives /data/app/docs/a.txt and passes, ../x
     * gives /data/x and fails, and the separator-ended prefix keeps /data/app2 from matching. A
     * null or empty root resolves against the working directory.
     */
    private static boolean isInsideRoot(String relativePath) throws IOException
    {
        String root = SystemInfo.getRootUrl();
        File base = new File(root == null ? "" : root);
        File target = base.getPath().isEmpty() ? new File(relativePath) : new File(base, relativePath);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Blocks until all parties arrive; broken-barrier and interrupt errors are only logged and the
     * caller carries on.
     */
    private void callAwait(CyclicBarrier barrier)
    {
        if (useBarrier)
        {
            try
            {
                barrier.await();
                CustomLog.i(TAG, "Barrier crossed");
            }
            catch (BrokenBarrierException e)
            {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
            catch (InterruptedException e)
            {
                CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
            }
        }
    }

    /**
     * Uploads a locally created item in order, each step needing the last to succeed: create the
     * remote directory, read the local file, post its bytes to the media endpoint, then post the
     * metadata JSON to the node id from that reply. Only after all succeed is the local record
     * removed and true returned; an early return or caught error gives false, and the file is
     * closed in finally on every path.
     */
    public static boolean handleNewItem(Metadata metadata, Context context) throws NoInternetConnection, HttpException, AppOutOfDate
    {
        boolean noErrors = false;

        RandomAccessFile file = null;

        // this should create all directories
        try
        {
            String subfolderPath = WebUtil.encode(metadata.path);

            URL url = new URL(WebUtil.getMkdirUrl() + subfolderPath + "?alf_ticket=" + WebUtil.getAlfTicket(context));

            // A failed mkdir stops the upload here, unlike the UPDATED path in processItem, which
            // goes on.
            if( !WebUtil.callWebService(context, url, WebUtil.RequestMethod.POST.name()) ) return false;

            String result = null;

            file = new RandomAccessFile(
                    new File(SystemInfo.getRootUrl() + metadata.path + File.separator + metadata.filename),
                    "r");
            // The whole file is loaded into one array sized from its length.
            byte[] data = new byte[(int)file.length()];
            file.read(data);

            String path = WebUtil.encode(metadata.path + File.separator + metadata.filename);
            result = WebUtil.callByteWebServiceForResult(
                    new URL(WebUtil.getSyncMediaUrl() + path + "?alf_ticket=" + WebUtil.getAlfTicket(context)),
                    data,
                    "application/vnd.zalvovo.sam",
                    WebUtil.RequestMethod.POST.name(),
                    context);

            if (result == null) return false;

            JSONObject json = new JSONObject(result);
            // A reply without the id key makes getString throw JSONException, which is caught
            // below and leaves noErrors false.
            String nodeId = json.getString(Metadata.Item.ID.getName());

            if (nodeId == null) return false;

            url = new URL(WebUtil.getSyncMetadataUrl() + "?id=" + nodeId + "&alf_ticket=" + WebUtil.getAlfTicket(context));
            result =  WebUtil.callJsonWebServiceForResult(
                    url,
                    metadata.toJson().toString().getBytes(),
                    WebUtil.RequestMethod.POST.name(),
                    context
            );

            if (result == null) return false;

            // Runs only after both uploads succeed, so any earlier failure leaves the local record
            // in place.
            ContentProvider.deleteForGood(context, metadata);

            noErrors = true;
        }
        catch (NoValidTicket e)
        {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
        catch (FileNotFoundException e)
        {
            CustomLog.e(TAG, e.getMessage());
        }
        catch (IOException e)
        {
            CustomLog.e(TAG, e.getMessage());
        }
        catch (JSONException e)
        {
            CustomLog.e(TAG, e.getMessage());
        }
        finally
        {
            // file stays null if the failure came before it was opened, so close is guarded.
            if(file != null)
            {
                try{file.close();}catch(IOException e){CustomLog.e(TAG, e.getMessage());}
            }
        }
        return noErrors;
    }
}
