/*
 * Turns a canvas frame that has no children into a map page, plus an optional list page, and fills
 * both with KML placemarks fetched from a URL built from a search query and a location.
 * getAbstractFrame adds the pages once and stores the base URL, feeds and search flag. The search
 * view, the location listener, map long clicks and the map's initial-state callback all lead to
 * executeRequest. executeRequest runs a web request, parses its response in a second background
 * task, and passes the placemarks to updateFragments. The query, lastSuccessfulQuery,
 * queryLocation and kmlReceived fields decide whether a new request is sent, and reset restores
 * them.
 */
package com.zalvovo.app.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.App;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Location;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.kml.Kml;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.listener.OnDrawInitialState;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.map.Feed;
import com.zalvovo.app.map.LocationListenerImpl;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.MapListSwitchAction;
import com.zalvovo.app.persistance.model.actions.MapTypeDialog;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.MapUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.StreamUtils;
import com.zalvovo.app.utils.UrlUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.SearchViewWrapper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MapListViewPagerFragment extends ViewPagerFragment {

    /**
     * Base URL for the placemark request, with protocol and host already prefixed. It is null when
     * the frame gives no data, and executeRequest then falls back to the feeds.
     */
    private String data;
    /**
     * Cached after the first successful setup, so the child pages are added at most once.
     */
    private Location abstractFrame;
    private List<Feed> feeds = new ArrayList<>();
    /**
     * Sent as the maxDistance parameter unless the URL already has one.
     */
    private int maxDistance = 5;
    private boolean hasSearchView = false;
    private SearchView searchView;
    private ImageView searchCloseBtn;
    private ImageView searchMagIcon;
    private String query = "";
    /**
     * Starts as " " while query starts as "", so a first empty-query request is not mistaken for a
     * repeat of the last one.
     */
    private String lastSuccessfulQuery = " ";
    /**
     * Location of the last successful request, used with lastSuccessfulQuery to skip repeated
     * requests.
     */
    private CustomLocation queryLocation;
    private WebUtil.CallWebService request;
    private AsyncTask<?, ?, ?> render;
    /**
     * Set on any response and cleared by onQueryExecute, onMapLongClick and reset. While it is
     * set, executeRequest sends nothing, so later location fixes do not trigger new requests.
     */
    private boolean kmlReceived = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called for its side effects: it fills data, feeds and hasSearchView and adds the child
        // frames. The returned frame is dropped.
        getAbstractFrameLocation();
        useTabbar = false;
        setLocationListener(new LocationListenerImpl() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                // The second argument is 2 * 60 * 1000 = 120000.
                CustomLocation customLocation = new CustomLocation(location, 2 * 60 * 1000);
                executeRequest(query, customLocation);
                // Only the first fix after startLocating is used. Resuming the fragment or waiting
                // in executeRequest starts locating again.
                stopLocating();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocating();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLocating();
    }

    @Override
    public void onDestroyView() {
        // Listeners that reference this fragment are detached, because the search view comes from
        // SearchViewWrapper.getInstance() and may outlive this view.
        if (searchCloseBtn != null) {
            searchCloseBtn.setOnClickListener(null);
            searchCloseBtn = null;
        }
        if (searchMagIcon != null) {
            searchMagIcon.setOnClickListener(null);
            searchMagIcon = null;
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        reset();

        // Detaches the initial-state callback registered in updateFragments.
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.setOnDrawInitialState(null);
        }

        super.onDestroy();
    }

    private Location getAbstractFrameLocation() {
        // Returns null when getAbstractFrame found no suitable frame.
        return (Location) getAbstractFrame();
    }

    @Override
    public AbstractFrame getAbstractFrame() {
        // Lazy one-time setup. Only a parent frame that is a Canvas with no children is treated as
        // a Location. Otherwise the method returns null and nothing is added.
        Location result = null;

        if (abstractFrame != null) {
            result = abstractFrame;
        } else {

            AbstractFrame topLevelFrame = super.getAbstractFrame();
            if (topLevelFrame instanceof Canvas && ((Canvas) topLevelFrame).getChildren().isEmpty()) {
                abstractFrame = (Location) topLevelFrame;
                feeds.addAll(abstractFrame.getFeeds());
                data = abstractFrame.getData();
                hasSearchView = abstractFrame.hasSearch();
                if (!TextUtils.isEmpty(data)) {
                    // A relative path such as "/x" becomes protocol + host + "/x". An empty value
                    // becomes null.
                    data = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + data;
                } else
                    data = null;

                // Its parent gives the map page the canvas's title while it is the only page.
                Map mapFrame = new Map((XmlElement) null, abstractFrame);
                ((Canvas) topLevelFrame).getChildren().add(mapFrame);

                // The map page is full screen when the location frame enables transparency.
                mapFrame.fullscreenEnabled = abstractFrame.isTransparencyEnabled();

                // With a table, the list becomes page 1. The map page's switch action targets
                // index 1 and the list page's targets index 0.
                if (abstractFrame.hasTable()) {
                    Frame listFrame = new Frame(abstractFrame);
                    // The list page's parent is replaced by a Metadata instance created through
                    // Reflection.
                    listFrame.parent = Reflection.newInstance(context, Metadata.class);
                    ((Canvas) topLevelFrame).getChildren().add(listFrame);

                    AbstractAction action = new MapListSwitchAction(App.getStringResource(R.string.lbl_list), 1);
                    action.setActionBarItem(true);

                    mapFrame.addActions(action);

                    action = new MapTypeDialog(App.getStringResource(R.string.lbl_map_view));
                    mapFrame.addActions(action);

                    action = new MapListSwitchAction(App.getStringResource(R.string.lbl_map), 0);
                    action.setActionBarItem(true);

                    listFrame.addActions(action);
                }
                result = abstractFrame;
            }
        }

        return result;
    }

    @Override
    public void reset() {
        // Cancels pending work, and removes the request listener so a late response cannot update
        // the pages. The gating fields go back to their initial values, the first page is shown
        // and an empty list clears both pages.
        if (searchView != null) {
            searchView.setQuery(null, false);
        }
        if (render != null) {
            render.cancel(true);
            render = null;
        }
        if (request != null) {
            request.cancel(true);
            request.setListener(null);
            request = null;
        }
        query = "";
        lastSuccessfulQuery = " ";
        kmlReceived = false;
        stopLocating();
        setCurrentFragment(0, true);
        updateFragments(new ArrayList<Placemark>());
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        // Only the active fragment adds its items, so inactive pages leave the menu alone.
        if (isActive()) {
            super.prepareOptionsMenu(menu);

            if (hasSearchView) {
                addSearchViewToMenu(menu);
            }
        }
    }

    protected MenuItem addSearchViewToMenu(Menu menu) {
        // Text already typed is carried over when the menu is rebuilt, and restored after the view
        // is expanded.
        CharSequence query = null;

        if (searchView != null)
            query = searchView.getQuery();

        ActionBar actionBar = activity.getSupportActionBar();
        searchView = SearchViewWrapper.getInstance().getSearchView(actionBar);
        ViewGroup parent = (ViewGroup) searchView.getParent();
        // A view can have only one parent, so the shared search view is taken out of its previous
        // menu first.
        if (parent != null) {
            parent.removeView(searchView);
        }

        View searchCloseButton = searchView.findViewById(R.id.search_close_btn);
        if (searchCloseButton instanceof ImageView) {
            searchCloseBtn = (ImageView) searchCloseButton;
            searchCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close button runs an empty search and clears the text.
                    onQueryExecute("");
                    if (searchView != null)
                        searchView.setQuery("", false);
                }
            });
        }

        View searchMagIconButton = searchView.findViewById(R.id.search_mag_icon);
        if (searchMagIconButton instanceof ImageView) {
            searchMagIcon = (ImageView) searchMagIconButton;
            searchMagIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The magnifier icon submits the current text, like pressing enter.
                    CharSequence query = searchView.getQuery();
                    if (query != null) {
                        onQueryExecute(query.toString());
                    }
                }
            });
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onQueryExecute(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes are ignored; only a submit runs a search.
                return false;
            }
        });

        MenuItem menuItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, "SearchView");
        MenuItemCompat.setActionView(menuItem, searchView);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                CustomLog.i(TAG, "expand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning false vetoes the collapse, so the search view stays open. When nested
                // in a pager, the text is cleared and an empty search is run; if that starts no
                // request, back navigation is triggered instead.
                CustomLog.i(TAG, "collapse");
                if (isActive()) {
                    Fragment f = getParentFragment();
                    if (f instanceof ViewPagerFragment) {
                        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("", false);
                        if (onQueryExecute("")) return false;
                    }

                    if (activity != null)
                        activity.onBackPressed();
                }
                return false;
            }
        });
        // The item is expanded at once, so the search field is visible as soon as the menu
        // appears.
        MenuItemCompat.expandActionView(menuItem);
        searchView.setQuery(query, false);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        hideSoftKeyboardDelayed();

        return menuItem;
    }

    private void hideSoftKeyboardDelayed() {
        // Moves focus from the search view to the fragment's root view so the keyboard does not
        // reopen. It does nothing if the view does not exist.
        View view = getView();
        if (view != null) {
            if (searchView != null)
                searchView.clearFocus();

            view.requestFocus();
        }
    }

    public boolean onQueryExecute(String query) {
        // Searches around the map's camera centre. Without a map or camera, it passes null, and
        // executeRequest then uses the device location.
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            GoogleMap googleMap = mapFragment.getMap();
            if (googleMap != null) {
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                if (cameraPosition != null) {
                    return onQueryExecute(query, cameraPosition.target);
                }
            }
        }

        return onQueryExecute(query, null);
    }

    public boolean onQueryExecute(String query, LatLng position) {
        // Clearing the flag lets an explicit search through even after a response.
        kmlReceived = false;

        hideSoftKeyboardDelayed();

        // A null query repeats the current query.
        if (query == null)
            query = this.query;

        this.query = query;

        return executeRequest(query, MapUtils.getLocation(position));
    }

    private boolean executeRequest(final String query, final CustomLocation customLocation) {
        // Returns false when the request is skipped or is waiting for a location fix. Otherwise it
        // returns true, including when an exception is caught and logged.
        boolean result = true;

        // This skips a repeat: the same query at a location within 0.1 on both axes. For example,
        // last 48.10/11.50 and new 48.15/11.58 differ by 0.05 and 0.08, so nothing is sent. A null
        // location never matches.
        if(lastSuccessfulQuery != null && lastSuccessfulQuery.equals(query) && compareLocation(queryLocation, customLocation, 0.1)) {
            // nothing to do, because it seems to be the same request as last with same result
            result = false;
        } else if(kmlReceived) {
            result = false;
        } else {
            try {
                CustomLocation location = customLocation;
                // With no explicit location, the current fix is used. Without a valid one, a
                // progress dialog is shown and the location listener retries the request later.
                if(location == null) {
                    location = getCurrentLocation();
                    if (location == null || !location.isValid()) {
                        showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_detectLocation));
                        startLocating();

                        return false;
                    } else {
                        DialogFragment.dismissDialog(this);
                    }
                }

                final CustomLocation newLocation = location;
                // The URL comes from data, else from the first feed with a non-empty url (prefixed
                // with protocol and host), else from WebUtil.getDoctorsOfficesUrl().
                String data = this.data;
                if (data == null) {
                    for (Feed feed : feeds) {
                        if (!TextUtils.isEmpty(feed.url)) {
                            data = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + feed.url;
                            break;
                        }
                    }
                    if (data == null)
                        data = WebUtil.getDoctorsOfficesUrl();
                }

                if (!TextUtils.isEmpty(query)) {
                    String queryEncoded = query;
                    // A query containing ? or & is appended raw. Otherwise it is URL-encoded, so
                    // "a b" becomes "a+b".
                    if (query.contains("?") || query.contains("&")) {
                        // query already carries url parameters, pass it through unencoded
                    } else {
                        if (query != null) {
                            queryEncoded = URLEncoder.encode(query, "UTF-8");
                        } else
                            queryEncoded = "";
                    }

                    data = UrlUtils.addParameter(data, "query", queryEncoded);
                }

                // A parameter is skipped if the URL already has a parameter of that name. Skipped
                // ones are passed as empty strings.
                String lng = data != null && data.matches(".*[?&]lng=.*") ? "" : "lng=" + newLocation.getLongitude();
                // For example, with data "…/x?lat=1", lat becomes "", so only lng and maxDistance
                // are added.
                String lat = data != null && data.matches(".*[?&]lat=.*") ? "" : "lat=" + newLocation.getLatitude();
                String maxDistance = data != null && data.matches(".*[?&]maxDistance=.*") ? "" : "maxDistance=" + this.maxDistance;
                data = UrlUtils.addKeyValueParameter(data, lng, lat, maxDistance);

                URL url = new URL(data);
                // Only one request runs at a time. If one is still running, this call returns
                // false and sends nothing.
                if (request == null || request.getStatus() == AsyncTask.Status.FINISHED) {
                    request = new WebUtil.CallWebService(activity, url, WebUtil.WebService.callWebServiceForResult) {
                        @Override
                        protected void onPreExecute() {
                            showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading));
                        }
                    }.setListener(new WebUtil.CallWebServiceInterface() {
                        @Override
                        public void onResponse(final Result result) {
                            // Set even for a null result, so no further requests are sent until
                            // the flag is cleared.
                            kmlReceived = true;

                            hideSoftKeyboardDelayed();

                            // On a null result, lastSuccessfulQuery is not updated, so the same
                            // query is not treated as a repeat later.
                            if (result == null) {
                                DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                            } else {
                                // Stored before parsing, so a repeat is skipped even if parsing
                                // finds no placemarks.
                                lastSuccessfulQuery = query;
                                queryLocation = newLocation;
                                if (result.result instanceof String) {
                                    render = new AsyncTask<Void, Void, ArrayList<Placemark>>() {
                                        @Override
                                        protected ArrayList<Placemark> doInBackground(Void... params) {
                                            ArrayList<Placemark> placemarks = null;

                                            // reset cancels the task, which skips parsing;
                                            // onPostExecute then does not run.
                                            if (!isCancelled()) {

                                                InputStream inputStream = StreamUtils.convertStringToStream((String) result.result);

                                                if (inputStream == null) {
                                                    MapListViewPagerFragment.this.makeToast(R.string.msg_serverError, Toast.LENGTH_LONG);
                                                } else {
                                                    XmlElement xml = PropertyParser.readStream(inputStream);
                                                    Kml kml = new Kml(xml);
                                                    // With no placemarks, null is returned, and
                                                    // updateFragments then leaves the previous results
                                                    // on screen.
                                                    if (kml.placemarks.isEmpty()) {
                                                        MapListViewPagerFragment.this.makeToast(R.string.msg_noPlacemarksFound, Toast.LENGTH_LONG);
                                                    } else {
                                                        for (Placemark placemark : kml.placemarks) {
                                                            // Placemarks from the search are marked as not
                                                            // swipeable.
                                                            placemark.swipeable = false;
                                                        }
                                                        placemarks = kml.placemarks;
                                                    }
                                                }
                                            }

                                            return placemarks;
                                        }

                                        @Override
                                        protected void onPostExecute(ArrayList<Placemark> result) {
                                            updateFragments(result);
                                            DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                                        }
                                    }.execute();
                                } else {
                                    // A response that is not a String is reported as having no
                                    // placemarks.
                                    DialogFragment.dismissDialog(MapListViewPagerFragment.this);
                                    MapListViewPagerFragment.this.makeToast(R.string.msg_noPlacemarksFound, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }).setRequestMethod(WebUtil.RequestMethod.GET);
                    request.execute();
                } else {
                    // a previous request is still running
                    return false;
                }
            } catch (Exception e) {
                // Errors such as a malformed URL are only logged, and the method still returns
                // true.
                CustomLog.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    private boolean compareLocation(CustomLocation queryLocation, CustomLocation customLocation, double maxDifference) {
        if(queryLocation != null && customLocation != null) {
            // Both differences must be strictly below maxDifference. A difference exactly equal to
            // it counts as a different location.
            return Math.abs(queryLocation.getLatitude() - customLocation.getLatitude()) < maxDifference && Math.abs(queryLocation.getLongitude() - customLocation.getLongitude()) < maxDifference;
        }
        return false;
    }

    private void updateFragments(ArrayList<Placemark> placemarks) {
        // A null list changes nothing. An empty list clears the map and list pages.
        if (placemarks != null) {
            for (MasterFragment fragment : getFragments()) {
                if (fragment instanceof MapFragment) {
                    ((MapFragment) fragment).drawPlacemarks(placemarks);
                    ((MapFragment) fragment).setInitialState(TextUtils.isEmpty(query));
                    // The callback is registered once per map fragment and detached in onDestroy.
                    if (!((MapFragment) fragment).isOnDrawInitialStateSet()) {
                        ((MapFragment) fragment).setOnDrawInitialState(new OnDrawInitialState() {
                            @Override
                            public void onDrawInitialState() {
                                if (!((MapFragment) fragment).getInitialState()) {
                                    // Both branches end with an empty query: null repeats the
                                    // current query, which is "" in that branch. A search view
                                    // query is therefore dropped once the map leaves its initial
                                    // state.
                                    onQueryExecute("".equals(query) ? null : "");
                                }
                            }
                        });
                    }
                } else if (fragment instanceof ListFragment) {
                    Frame frame = (Frame) fragment.getAbstractFrame();
                    if (frame != null) {
                        ArrayList<AbstractFrame> children = frame.getChildren();
                        if (children != null) {
                            children.clear();
                            // The list page's children are replaced by the placemarks, then the
                            // list is redrawn.
                            children.addAll(placemarks);
                        }
                        fragment.refresh();
                    } else {
                        // A list page without a frame ends the loop, so any later pages are not
                        // updated.
                        break;
                    }
                }
            }
        }
    }

    private MapFragment getMapFragment() {
        // Returns the first MapFragment among the pages, or null if there is none.
        MapFragment mapFragment = null;

        for (MasterFragment fragment : getFragments()) {
            if (fragment instanceof MapFragment) {
                mapFragment = (MapFragment) fragment;
                break;
            }
        }

        return mapFragment;
    }

    @Override
    public void onFragmentActive() {
        super.onFragmentActive();
        // The loading dialog is shown again when the page becomes active while a task is still
        // running.
        if (isTaskRunning(request) || isTaskRunning(render)) {
            showDialog(new DialogFragment.Builder(DialogFragment.Type.PROGRESS).setMessage(R.string.msg_loading));
        }
    }

    @Override
    public void animateTabbarAlpha(float targetAlpha) {
        Fragment parent = getParentFragment();
        if (parent instanceof ViewPagerFragment)
            ((ViewPagerFragment) parent).animateTabbarAlpha(targetAlpha);
    }

    @Override
    public int getTabbarHeight() {
        Fragment parent = getParentFragment();
        if (parent instanceof ViewPagerFragment)
            return ((ViewPagerFragment) parent).getTabbarHeight();
        return 0;
    }

    private boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
        // A pending task does not count as running, only one in the RUNNING state.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    public void onMapLongClick(LatLng latLng) {
        // Both gating fields are cleared, so the current query is searched again around the
        // long-pressed point, even if it repeats the last request.
        kmlReceived = false;
        lastSuccessfulQuery = " ";
        CustomLocation location = new CustomLocation(MapUtils.getLocation(latLng), System.currentTimeMillis());
        executeRequest(query, location);
    }
}
