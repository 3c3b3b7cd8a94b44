/*
 * Caches parsed XML content per metadata entry in one static map shared by the whole process, and
 * fills it either synchronously or in the background. Content is read through XmlFileReader.
 * Metadata not yet cached is looked up in StaticMetadataDB, and the getMetadata methods parse it
 * straight away so later content reads hit the cache. Background parsing runs in an AsyncTask that
 * can show a progress dialog and reports the last item to an OnContentParsed callback on the UI
 * thread. update swaps a changed entry's content and removes or replaces the fragment showing it
 * through MainFragmentActivity.
 */
package com.zalvovo.app.persistance.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.XmlFileReader;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProvider {

    private final static String TAG = ContentProvider.class.getSimpleName();

    /**
     * Process-wide cache of parsed content, filled from background tasks while the UI thread reads
     * it. Only non-null content is stored, so a failed read is retried on the next request.
     */
    private static Map<Metadata, SamContent> metadataContentMap = new ConcurrentHashMap<>();

    /**
     * Reads the content of the metadata synchronously, using the cached content if present.
     *
     * @return the parsed content of the metadata; null if content can't be retrieved
     */
    public static SamContent getContentImmediately(Metadata metadata) {
        // Checked first because ConcurrentHashMap rejects null keys, so containsKey below would
        // throw on null.
        if (metadata == null) {
            CustomLog.e(TAG, "Metadata is null");
            return null;
        }

        SamContent content = null;
        if (metadataContentMap.containsKey(metadata))
            content = metadataContentMap.get(metadata);
        else {
            // On a miss the XML is parsed on the calling thread; a null result is not cached and
            // goes back to the caller.
            content = XmlFileReader.read(metadata);
            if (content != null)
                metadataContentMap.put(metadata, content);
        }
        return content;
    }

    /**
     * Background parse with no progress dialog and no callback.
     */
    public static void parseMetadata(Metadata metadata) {
        ContentProvider.parseMetadata(metadata, null, null);
    }

    /**
     * This method handles all requests, where only metadata is known, and content has to get parsed.
     */
    public static void parseMetadata(Metadata metadata, FragmentActivity activity, OnContentParsed contentParsed) {
        // Wraps the item in a one-element list so single requests share the cache shortcut and the
        // task below.
        ArrayList<Metadata> metadataList = new ArrayList<>();
        metadataList.add(metadata);
        parseMetadata(metadataList, activity, contentParsed);
    }

    public static void parseMetadata(ArrayList<Metadata> metadataList, final FragmentActivity activity, final OnContentParsed contentParsed) {
        // An empty or null list returns at once, so the callback is never invoked and no dialog is
        // shown.
        if (metadataList == null || metadataList.isEmpty())
            return;

        // A single item that is already cached is reported here at once, without the task below.
        if (contentParsed != null && (metadataList != null && metadataList.size() == 1 && metadataContentMap.containsKey(metadataList.get(0)))) {
            contentParsed.onContentParsed(metadataContentMap.get(metadataList.get(0)), metadataList.get(0), activity);
            return;
        }

        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
        // thread.
        new AsyncTask<Metadata, Void, Metadata>() {

            @Override
            protected void onPreExecute() {
                if (activity != null) {
                    // The dialog is identified by its loading message, which onPostExecute uses to
                    // dismiss it.
                    DialogFragment dialog = new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading).build();
                    dialog.show(activity);
                }
            }

            @Override
            protected Metadata doInBackground(Metadata... params) {

                Metadata metadata = null;
                SamContent samContent = null;
                // Cached items are skipped, and metadata ends as the last array element whether it
                // was skipped, parsed or failed.
                for (int index = 0; index < params.length; index++) {
                    metadata = params[index];

                    if (metadataContentMap.containsKey(metadata)) {
                        continue;
                    } else {
                        samContent = XmlFileReader.read(metadata);
                        if (samContent != null) {
                            // Another task may have cached the item during the read; removing it
                            // first makes this metadata instance the stored key, since put on an
                            // existing key only replaces the value.
                            if (metadataContentMap.containsKey(metadata)) {
                                CustomLog.i(TAG, "Metadata already parsed..");
                                metadataContentMap.remove(metadata);
                            }
                            metadataContentMap.put(metadata, samContent);
                            CustomLog.i(TAG, "Metadata added to " + TAG + ": " + metadata);
                        }
                    }
                }

                return metadata;
            }

            @Override
            protected void onPostExecute(Metadata result) {
                DialogFragment.dismissDialog(activity, R.string.msg_loading);
                // Only the last item's cached content is passed, and it is null if that item
                // failed to parse: for [A, B] with B unreadable, the callback receives (null, B).
                if (contentParsed != null) {
					/* result is the last metadata object from doInBackground() */
                    contentParsed.onContentParsed(metadataContentMap.get(result), result, activity);
                }

            }

        }.execute(metadataList.toArray(new Metadata[metadataList.size()]));
    }

    /**
     * Logs an error when nothing was cached for the metadata.
     */
    private static void remove(Metadata metadata) {
        if (metadataContentMap.remove(metadata) == null)
            CustomLog.e(TAG, "Failed removing metadata from " + TAG + ": " + metadata);
        else
            CustomLog.i(TAG, "Metadata removed from " + TAG + ": " + metadata);
    }

    /**
     * Cache-only lookup that never parses; metadata must not be null, because the concurrent map
     * rejects null keys.
     */
    public static SamContent getParsedContent(Metadata metadata) {
        if (metadataContentMap.containsKey(metadata)) {
            return metadataContentMap.get(metadata);
        }
        return null;
    }

    public static Metadata getMetadata(Context activity, String nodeId) {
        if (nodeId == null) {
            CustomLog.e(TAG, "Requested nodeId is null.", Thread.currentThread().getStackTrace());
            return null;
        }

        // Cache keys are scanned first by their ID item, so an already cached instance is returned
        // in place of a new database copy.
        if (!metadataContentMap.isEmpty())
            for (Metadata metadata : metadataContentMap.keySet())
                if (nodeId.equals(metadata.getMetadataValue(Metadata.Item.ID)))
                    return metadata;

        if (activity != null) {
            Metadata metadata = StaticMetadataDB.select(activity, nodeId);
            // Parses and caches the content on the calling thread; the metadata is returned even
            // if parsing fails, and a null database result is only logged.
            ContentProvider.getContentImmediately(metadata);
            return metadata;
        } else {
            CustomLog.e(TAG, "Requested context is null.", Thread.currentThread().getStackTrace());
            return null;
        }

    }

    public static Metadata getMetadata(Context activity, String xmlPath, String xmlFileName) {
        if (xmlPath == null) {
            CustomLog.e(TAG, "Requested path is null.", Thread.currentThread().getStackTrace());
            return null;
        }

        if (xmlFileName == null) {
            CustomLog.e(TAG, "Requested filename is null.", Thread.currentThread().getStackTrace());
            return null;
        }

        // && binds tighter than ||, so a key matches when either its PATH and NAME items or its
        // path and filename fields equal the arguments.
        if (!metadataContentMap.isEmpty())
            for (Metadata metadata : metadataContentMap.keySet())
                if (xmlPath.equals(metadata.getMetadataValue(Metadata.Item.PATH)) &&
                        xmlFileName.equals(metadata.getMetadataValue(Metadata.Item.NAME)) ||
                        xmlPath.equals(metadata.path) &&
                                xmlFileName.equals(metadata.filename))
                    return metadata;

        if (activity != null) {
            Metadata metadata = StaticMetadataDB.select(activity, xmlPath, xmlFileName);
            ContentProvider.getContentImmediately(metadata);
            return metadata;
        } else {
            CustomLog.e(TAG, "Requested context is null.", Thread.currentThread().getStackTrace());
            return null;
        }
    }

    public static ArrayList<Metadata> getMetadataList(Context activity, String path) {
        ArrayList<Metadata> metadataFromDbList = null;
        ArrayList<Metadata> metadataList = new ArrayList<>();
        // Without a context nothing is read and an empty list is returned; a null path selects
        // every row.
        if (activity != null)
            if (path == null)
                metadataFromDbList = StaticMetadataDB.selectAll(activity);
            else
                metadataFromDbList = StaticMetadataDB.select(activity, new String[]{Metadata.Item.PATH.name()}, new String[]{path}, false);

        if (metadataFromDbList == null)
            return metadataList;

        // With an empty cache the database instances are returned and all of them are parsed in
        // the background; otherwise cached instances replace equal ones, and uncached items are
        // not parsed here.
        if (metadataContentMap.isEmpty()) {
            metadataList.addAll(metadataFromDbList);
            ContentProvider.parseMetadata(metadataList, null, null);
        } else
            metadataList.addAll(filterParsedItems(metadataFromDbList));

        return metadataList;
    }

    /**
     * If the SamContent from a metadata has been parsed, this method uses the parsed metadata
     * instance instead of the one read from the database.
     */
    private static ArrayList<Metadata> filterParsedItems(
            ArrayList<Metadata> metadataFromDbList) {
        ArrayList<Metadata> metadataList = new ArrayList<>();

        Metadata cachedMetadata;
        // The result keeps the database order and length.
        for (Metadata metadata : metadataFromDbList) {
            cachedMetadata = getCachedMetadata(metadata);

            if (cachedMetadata != null) {
                metadataList.add(cachedMetadata);
            } else {
                metadataList.add(metadata);
            }
        }

        return metadataList;
    }

    /**
     * The map does not return its stored key, so the key set is scanned for the instance equal to
     * the argument.
     */
    private static Metadata getCachedMetadata(Metadata metadataToFind) {
        // containsKey skips the scan when no equal key is cached.
        if (metadataContentMap.containsKey(metadataToFind)) {
            for (Metadata metadata : metadataContentMap.keySet())
                if (metadata.equals(metadataToFind))
                    return metadata;
        }
        return null;
    }

    /**
     * Copies the new values into the cached key object itself, then rereads the content from XML;
     * if the old or new content is null or there is no activity, the metadata change stays but the
     * cached content and fragments are left as they were.
     */
    public static void update(Metadata metadataToUpdate) {
        if (!metadataContentMap.isEmpty()) {
            for (Map.Entry<Metadata, SamContent> entry : metadataContentMap.entrySet()) {
                Metadata metadata = entry.getKey();
                if (metadataToUpdate.equals(metadata)) {
                    metadata.setMetadata(metadataToUpdate);
                    CustomLog.i(TAG, "Metadata successufully updated.");

                    SamContent currentSamContent = entry.getValue();
                    final SamContent newSamContent = XmlFileReader.read(metadataToUpdate);

                    if (currentSamContent == null || newSamContent == null)
                        return;

                    final MainFragmentActivity activity = MainFragmentActivity.getInstance();
                    if (activity == null)
                        return;
                    FragmentManager fm = activity.getSupportFragmentManager();

                    // The fragment is found by the old content; if no fragment shows it, the
                    // method returns without storing the new content.
                    final MasterFragment fragment = MainFragmentActivity.findFragmentByTag(currentSamContent);

                    if (fragment != null) {
                        // An inactive fragment is just removed, with commitAllowingStateLoss so
                        // the commit does not throw after the activity state is saved; an active
                        // one is rebuilt on the UI thread under the same parent.
                        if (!fragment.isActive()) {
                            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Without a parent the active fragment is not replaced, though
                                    // the cache still gets the new content below.
                                    if (fragment.parentFragment != null) {
                                        MasterFragment newFragment = MasterFragment.instantiate(fragment.parentFragment, newSamContent);
                                        // Pager state is carried over only when both the old and
                                        // the new fragment are ViewPagerFragments.
                                        if (fragment instanceof ViewPagerFragment && newFragment instanceof ViewPagerFragment) {
                                            ((ViewPagerFragment) newFragment).setFragmentValues((ViewPagerFragment) fragment);
                                        }

                                        activity.replaceFragment(fragment, newFragment, PagerAdapterInterface.AnimationType.NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK);
                                    }
                                }

                            });


                        }

                        // A ConcurrentHashMap allows this write during iteration over its entries;
                        // the old content object is then marked as changed.
                        metadataContentMap.put(metadata, newSamContent);
                        currentSamContent.setChangedState(true);
                        CustomLog.i(TAG, "SamContent successfully updated.");
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
        // Reached only when no cached key equals the argument, which includes an empty cache.
        String msg = "Update failed: ";
        if (metadataToUpdate != null)
            msg += metadataToUpdate.path + File.separator + metadataToUpdate.filename;
        CustomLog.e(TAG, msg);
    }

    public static void clearContent() {
        metadataContentMap.clear();
    }

    /**
     * Removes the entry from the cache first, logging if it was absent, then deletes the row from
     * the database.
     */
    public static void deleteForGood(Context activity, Metadata metadata) {
        remove(metadata);
        StaticMetadataDB.deleteForGood(activity, metadata);
    }

    /**
     * Called directly on the calling thread when a single item is already cached, otherwise from
     * onPostExecute on the UI thread.
     */
    public interface OnContentParsed {

        public void onContentParsed(SamContent content, Metadata metadata, Context activity);

    }

}
