package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.App;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.listener.OnActiveFragmentListener;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.AbstractMetadataAction;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Phone;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.persistance.model.elements.Sms;
import com.zalvovo.app.persistance.model.elements.Sync;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.FragmentManagerUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.HttpHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class MasterFragment extends AbstractFrameFragment implements OnActiveFragmentListener.ActiveFragmentListener, Listener<Object> {

    public static final int LAYER_TYPE_HARDWARE = 2;
    public static final int LAYER_TYPE_NONE = 0;
    public static final int LAYER_TYPE_SOFTWARE = 1;

    private static final String STATIC_TAG = MasterFragment.class.getSimpleName();
    
    public String TAG = this.getClass().getSimpleName();
    
    private boolean sideActionsEnabled = false;
    
    public Context context = App.getInstance();
    public MasterFragmentActivity activity;

    public boolean isRemoved = false;
    private boolean isRootFragment = false;
    private boolean isActive = false;
    
    private MasterFragment onAttachListener;
    public boolean addToBackStack = false;
    public boolean openInFullScreenView = false;
    
    private int animationState = 0;
    
    private Drawable background;
    
    // previous {@link MasterFragment}
    public  MasterFragment previousFragment;
    public  MasterFragment parentFragment;
    
    /**
     * This is the group id for every menu item this fragment adds, so that onContextItemSelected
     * can tell its own items apart.
     */
    private int contextId = App.generateViewId();
    public  String fragmentTag;
    
    /**
     * This is static, so one last-known location is shared by all fragments.
     */
    private static CustomLocation myCurrentLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    // Location request interval in millis
    private long locationRequestInterval = 1000 * 20;
    private boolean locateCurrentPosition = true;
    
    public Layout layout;
    
    /**
     * Returns null when there is neither an attached activity nor a parent.
     */
    public MasterFragmentActivity getMasterFragmentActivity() {
        // Fragment.getActivity() might be null, e.g. while fragments are
        // initialized. Fall back to the parent's MasterFragmentActivity then.
        Activity activity = getActivity();
        if (activity == null) {
            // Is null when initializing fragments
            if (parentFragment != null) {
                activity = parentFragment.activity;
            } else {
                activity = null;
            }
        } else {
            activity = (MasterFragmentActivity) activity;
        }
        return (MasterFragmentActivity) activity;
    }
    
    public int getAnimationState() {
        return this.animationState;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity may already be set by instantiateFragment. Otherwise it is taken from the
        // attached activity, which must be a MasterFragmentActivity.
        if (activity == null) activity = (MasterFragmentActivity) getActivity();
        
        // tell the framework whether this fragment will be adding items to the
        // option menu
        boolean hasOptionMenu = hasActions();
        // hasActions() reads the frame and the parent chain, so both must be set before the
        // fragment is created for the menu flag to be right.
        setHasOptionsMenu(hasOptionMenu);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            view.setId(App.generateViewId());
            
            AbstractFrame frame = this.getAbstractFrame();
            if (frame instanceof Frame) {
                // A Frame supplies its own background with zero padding. Any other frame uses the
                // drawable given through setBackground.
                App.applyBackground(view, ((Frame) frame).getBackground());
                // Reset padding to 0
                view.setPadding(0, 0, 0, 0);
            } else {
                App.applyBackground(view, this.background);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        this.context = null;
        this.activity = null;
        this.onAttachListener = null;
        this.background = null;
        this.previousFragment = null;
        this.parentFragment = null;
        this.fragmentTag = null;

        // stopLocating() needs both locationManager and locationListener to unregister updates and
        // turn off the map's location layer, so it must run before either field is cleared below.
        stopLocating();
        locationManager = null;
        setLocationManager(null);
        
        locationListener = null;
        setLocationListener(null);

        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Content may have changed while the fragment was hidden, so it is refreshed each time it
        // is shown again.
        if (!hidden) refresh();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only one attach listener is kept, and it receives this fragment.
        if (onAttachListener != null) onAttachListener.onCallback(this);
    }
    
    public void registerOnAttachListener(MasterFragment mf) {
        this.onAttachListener = mf;
    }
    
    public void unregisterOnAttachListener(MasterFragment mf) {
        // This only clears the listener if the caller is the one registered, so it cannot remove
        // another fragment's registration.
        if (this.onAttachListener == mf) this.onAttachListener = null;
    }
    
    @Override
    public void onCallback(Object result) {
        if (result instanceof String) {
            // Result from {@link NetworkStateReceiver}
            CustomLog.v(TAG, "Result from NetworkStateReceiver: " + result);
        }
    }
    
    /**
     * Check all {@link Metadata} entries whether the modified date has been
     * changed.
     * 
     * @return True if any of the {@link Metadata} has been changed.
     */
    public boolean metadataChanged() {
        // With no frame, the view is always treated as changed.
        AbstractFrame frameChild = getAbstractFrame();
        if (frameChild == null) {
            return true;
        } else if (frameChild instanceof Folder) {
            // The newest MODIFIED date among the Metadata children decides. For children dated 1
            // March and 5 March, 5 March is compared. Children without a parseable date are
            // skipped; if none has one, the root metadata below is used.
            ArrayList<AbstractFrame> children = ((Folder) frameChild).getChildren();
            Date newDate = null;
            Date currentDate = null;
            String childModified;
            for (AbstractFrame frame : children) {
                if (frame instanceof Metadata) {
                    childModified = ((Metadata) frame).getMetadataValue(Metadata.Item.MODIFIED);
                    if (childModified != null) {
                        currentDate = DateUtils.parse(childModified);
                        if (currentDate != null) {
                            if (newDate == null) {
                                newDate = currentDate;
                            } else if (newDate.before(currentDate)) {
                                newDate = currentDate;
                            }
                        }
                    }
                }
            }
            if (newDate != null) {
                return modifiedDateChanged(DateUtils.format(newDate));
            }
        }
        Metadata metadata = frameChild.getRootMetadata();
        if (metadata == null) {
            return false;
        }
        String modified = metadata.getMetadataValue(Metadata.Item.MODIFIED);
        return modifiedDateChanged(modified);
    }
    
    /**
     * If the current modified date differs from the new modified date, the
     * current modified date will be updated and the method returns true.
     * 
     * @param newModifiedDate
     *            The modified date that must be checked.
     * @return boolean true if the current modified date in this
     *         {@link MasterFragment} differs from the param or if the given
     *         param is <code>null</code> (triggers a view refresh).
     */
    private boolean modifiedDateChanged(String newModifiedDate) {
        // A null stored date always counts as a change, even when the new value is also null.
        // Because the new value is stored, a second call with the same date returns false.
        if (this.getModified() == null || !this.getModified().equals(newModifiedDate)) {
            setModified(newModifiedDate);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the current {@link AbstractFrame} if it is an instance of the
     * passed Class. Otherwise null will be returned.
     * 
     * @param instance Class
     * @return The current {@link AbstractFrame} or null.
     */
    public AbstractFrame getAbstractFrameOfInstance(Class<?> instance) {
        // With no frame, isInstance(null) is false, so null is returned.
        if (instance.isInstance(getAbstractFrame())) { return getAbstractFrame(); }
        return null;
    }
    
    public static MasterFragment instantiate(Context context, String className) {
        return instantiate(context, className, (AbstractFrame) null);
    }
    
    public static MasterFragment instantiate(Context context, AbstractFrame frameChild) {
        // A frame without a layout cannot name a fragment class, so null is returned.
        if (frameChild == null || frameChild.getLayout() == null) {
            return null;
        } else {
            return instantiate(context, frameChild.getLayout().getName(), frameChild);
        }
    }
    
    /**
     * Reuses an existing fragment for the {@link AbstractFrame} or creates a
     * new one.
     * 
     * @param context
     *            {@link Context} of calling {@link View}.
     * @param layoutName
     *            Class name of the {@link Fragment}.
     * @param frameChild
     *            The {@link AbstractFrame} that should be displayed.
     * @return {@link MasterFragment}, or null if no {@link MasterFragment}
     *         could be found or created.
     */
    private static MasterFragment instantiate(Context context, String layoutName, AbstractFrame frameChild) {
        
        AbstractFrame shownFrame = handleFoldersShowSingleSam(frameChild, null, context);
        // The single SAM's content is shown in the fragment its own layout names.
        if (shownFrame != frameChild) layoutName = shownFrame.getLayout().getName();
        frameChild = shownFrame;
        
        // Try to display existing fragment.
        Fragment fragment = findFragment(frameChild, null);
        // An existing fragment for this frame is returned as it is, without setting its frame
        // again.
        if (fragment instanceof MasterFragment) { return (MasterFragment) fragment; }
        
        // Show new fragment
        fragment = instantiateFragment(context, layoutName);
        if (fragment instanceof MasterFragment) {
            // Init fragment
            if (frameChild != null) ((MasterFragment) fragment).setAbstractFrame(frameChild);
            return (MasterFragment) fragment;
        }
        return null;
    }
    
    /**
     * Instantiates a given {@link AbstractFrame} within the parent
     * {@link Fragment}.
     * 
     * @param parent
     *            The {@link MasterFragment} that should be the parent of the
     *            {@link Fragment} that should be created.
     * @param frameChild
     *            The {@link AbstractFrame} that should be displayed.
     * @return {@link MasterFragment}.
     */
    public static MasterFragment instantiate(MasterFragment parent, AbstractFrame frameChild) {
        return instantiate(parent, frameChild, true);
    }
    
    /**
     * Instantiates a given {@link AbstractFrame} within the parent
     * {@link Fragment}.
     * 
     * @param parent
     *            The {@link MasterFragment} that should be the parent of the
     *            {@link Fragment} that should be created.
     * @param frameChild
     *            The {@link AbstractFrame} that should be displayed.
     * @param checkForParent
     *            Whether a {@link Frame} with just one child should be
     *            replaced by that child.
     * @return {@link MasterFragment}.
     */
    public static MasterFragment instantiate(MasterFragment parent, AbstractFrame frameChild, boolean checkForParent) {
        MasterFragment masterFragment = null;
        if (parent != null && frameChild != null) {
            MasterFragment viewPagerParent = null;
            // A non-pager parent is replaced by its nearest ViewPagerFragment ancestor, searched
            // from the parent's own parent, so the new fragment is parented to that pager and can
            // later be found in its child fragment manager.
            if (!(parent instanceof ViewPagerFragment)) viewPagerParent = parent.getViewPagerFragmentParent(parent.parentFragment);
            masterFragment = instantiate(frameChild, viewPagerParent == null ? parent : viewPagerParent, checkForParent);
            if (masterFragment != null && masterFragment.previousFragment == null) {
                // previousFragment is set only when it is still null, so a reused fragment keeps
                // the one it had, while a new fragment points back to the original parent even if
                // it was parented under a ViewPagerFragment ancestor.
                masterFragment.previousFragment = parent;
            }
        }
        return masterFragment;
    }

    /**
     * Instantiates a given {@link AbstractFrame} within the parent
     * {@link Fragment}.
     * 
     * @param frameChild
     *            The {@link AbstractFrame} that should be displayed.
     * @param parentFragment
     *            The {@link MasterFragment} that should be the parent of the
     *            {@link Fragment} that should be created.
     * @param checkForParent
     *            Whether a {@link Frame} with just one child should be
     *            replaced by that child.
     * @return {@link MasterFragment}.
     */
    private static MasterFragment instantiate(AbstractFrame frameChild, MasterFragment parentFragment, boolean checkForParent) {

        frameChild = handleFoldersShowSingleSam(frameChild, parentFragment, null);

        /**
         * If one instance of a frame has just one child, the child will be used
         * in the fragment instead. This way the user does not have to click on
         * the same element twice for them to be displayed. If the child element
         * itself has just one child, the child is instantiated recursively.
         */
        if (checkForParent && frameChild instanceof Frame && !(frameChild instanceof Folder) && ((Frame) frameChild).hasJustOneChild()) {
            AbstractFrame child = ((Frame) frameChild).getSingleChild();
            // This writes into the child itself, so the inherited title stays on it after this
            // call.
            if (child.title == null) {
                // Keep title
                child.title = ((Frame) frameChild).getTitle();
            }
            if (child instanceof Frame && ((Frame) child).hasJustOneChild()) {
                return instantiate(parentFragment, child, checkForParent);
            } else {
                // Just use the child instead of the Frame or Folder
                frameChild = child;
            }
        }
        
        Fragment fragment = null;
        
        // Try to display existing fragment.
        if (parentFragment.activity instanceof FragmentActivity && frameChild != null) {
            fragment = findFragment(frameChild, parentFragment);
            if (fragment instanceof MasterFragment) { return (MasterFragment) fragment; }
        }
        
        // Show new fragment
        if (fragment == null) {
            // Without a context nothing is created, and the method returns null.
            if (parentFragment.context == null) {
                CustomLog.e(STATIC_TAG, "No Context provided.");
            } else {
                // Phone, Sms and Sync frames start an external action instead of showing a
                // fragment, so null is returned. An Http frame falls through to a fragment unless
                // handleHttp took it.
                if (frameChild instanceof Phone) {
                    handlePhone((Phone) frameChild, parentFragment);
                    return null;
                } else if (frameChild instanceof Sms) {
                    handleSms((Sms) frameChild, parentFragment);
                    return null;
                } else if (frameChild instanceof Sync) {
                    handleSync((Sync) frameChild, parentFragment);
                    return null;
                } else if (frameChild instanceof Http) {
                    if (handleHttp((Http) frameChild, parentFragment)) { return null; }
                }
                // The MasterFragmentActivity overload is chosen here, and it sets the activity
                // field at once. The layout name must name a MasterFragment subclass, and
                // frameChild must have a layout at this point.
                fragment = instantiateFragment(parentFragment.activity, frameChild.getLayout().getName());
            }
        }
        if (fragment instanceof MasterFragment && frameChild != null) {
            // Init fragment
            ((MasterFragment) fragment).setAbstractFrame(frameChild);
            ((MasterFragment) fragment).parentFragment = parentFragment;
            return (MasterFragment) fragment;
        }
        return null;
    }
    
    private static Fragment instantiateFragment(MasterFragmentActivity activity, String className) {
        Fragment fragment = Fragment.instantiate(activity, className);
        ((MasterFragment) fragment).activity = activity;
        return fragment;
    }
    
    private static Fragment instantiateFragment(Context context, String layoutName) {
        // This variant leaves activity unset, and onCreate fills it in later.
        return Fragment.instantiate(context, layoutName);
    }
    
    /**
     * Searches for an existing {@link MasterFragment}.
     * 
     * @param frameChild
     *            The {@link AbstractFrame} that should be displayed.
     * @param parentFragment The potential parent fragment of the wanted fragment.
     * @return {@link MasterFragment} if found. null otherwise.
     */
    private static MasterFragment findFragment(AbstractFrame frameChild, MasterFragment parentFragment) {
        // The main fragment manager is searched first. A ViewPagerFragment's child manager is
        // searched only when that pager is the given parent.
        if (frameChild == null) { return null; }
        // Search main fragment manager.
        Fragment fragment = MainFragmentActivity.findFragmentByTag(frameChild);
        if (checkFragment(fragment)) {
            return (MasterFragment) fragment;
            // Search {@link ViewPagerFragment}.
        } else if (parentFragment instanceof ViewPagerFragment) {
            // Search in child fragment manager of parent.
            fragment = MainFragmentActivity.findFragmentByTag(frameChild, parentFragment.getChildFragmentManager());
            if (checkFragment(fragment)) { return (MasterFragment) fragment; }
        } else return null;
        return null;
    }
    
    /**
     * @param fragment
     *            The {@link Fragment} that must be checked. A fragment without
     *            a View gets removed.
     * @return True if the fragment can be reused. false otherwise.
     */
    private static boolean checkFragment(Fragment fragment) {
        // A fragment without a view is removed and never reused. A pager with no pages is not
        // reused but stays in place.
        if (fragment instanceof MasterFragment) {
            if (fragment.getView() == null) {
                ((MasterFragment) fragment).remove();
            } else if (fragment instanceof ViewPagerFragment) {
                if (((ViewPagerFragment) fragment).getFragments().isEmpty()) return false;
                CustomLog.i(STATIC_TAG, "Fragment: " + ((MasterFragment) fragment).getFragmentTag() + " recycled.");
                return true;
            } else {
                CustomLog.i(STATIC_TAG, "Fragment: " + ((MasterFragment) fragment).getFragmentTag() + " recycled.");
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * This method handles the case of a {@link Folder} that contains a single
     * SAM of a provider. In such cases the single SAM should be displayed and
     * not the folder.
     * 
     * @param frameChild
     *            The {@link AbstractFrame} that should be handled.
     * @param parentFragment
     *            The parent {@link MasterFragment}, may be null if a context
     *            is given.
     * @param context
     *            The {@link Context} to create new fragments.
     * @return The {@link SamContent} of the single SAM. Or the old
     *         {@link AbstractFrame}.
     */
    private static AbstractFrame handleFoldersShowSingleSam(AbstractFrame frameChild, MasterFragment parentFragment, Context context) {
        // A showSingleSam folder with exactly one child is replaced by that child's content. That
        // child must be a Metadata. If the content is not available yet, the folder itself is
        // kept.
        if (frameChild instanceof Folder && ((Folder) frameChild).showSingleSam) {
            if (parentFragment == null && context == null) {
                CustomLog.e(STATIC_TAG, "No context to create fragment: " + frameChild.getTitle());
            } else {
                Folder folder = (Folder) frameChild;
                ArrayList<AbstractFrame> children = folder.getChildren();
                Metadata metadata;
                SamContent content;
                if (children.size() == 1) {
                    metadata = (Metadata) children.get(0);
                    content = ContentProvider.getContentImmediately(metadata);
                    if (content != null) {
                        // The content takes over the folder's actions as parent actions, and its
                        // metadata points back to the folder.
                        metadata.parent = folder;
                        for (AbstractAction action : folder.getActions()) {
                            content.addParentAction(action);
                        }
                        frameChild = content;
                    }
                }
            }
        }
        return frameChild;
    }
    
    private static boolean handleHttp(Http http, MasterFragment parentFragment) {
        boolean result = false;
        String url = http.getContentOrUrl();
        if (url != null) {
            // Only the mailto, tel and sms schemes are handed off. Any other URL returns false and
            // is shown in a fragment.
            if (url.startsWith("mailto:")) {
                HttpHandler.handleMailTo(parentFragment.activity, url);
                result = true;
            } else if (url.startsWith("tel:")) {
                HttpHandler.handleTelLink(parentFragment.activity, url);
                result = true;
            } else if (url.startsWith("sms:")) {
                HttpHandler.handleSmsLink(parentFragment.activity, url);
                result = true;
            }
        }
        return result;
    }
    
    private static void handlePhone(Phone phone, MasterFragment parentFragment) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL opens the dialer with the number filled in, but does not place the call.
            intent.setData(Uri.parse("tel:" + phone.number));
            parentFragment.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void handleSms(Sms sms, MasterFragment parentFragment) {
        try {
            Uri uri = Uri.parse("sms:" + sms.getReceiver());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // The sms_body extra fills in the message text in the messaging app.
            i.putExtra("sms_body", sms.getMessage());
            parentFragment.activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleSync(Sync sync, MasterFragment parentFragment) {
        Reflection.newInstance(parentFragment.context, SyncTask.class, FragmentActivity.class, parentFragment.activity).start();
    }

    public MasterFragment getRootParentFragment() {
        if (parentFragment != null) { return parentFragment.getRootParentFragment(); }
        return this;
    }
    
    public void setSwipeable(boolean swipeable) {
        AbstractFrame frameChild = this.getAbstractFrame();
        if (frameChild != null) {
            frameChild.swipeable = swipeable;
        }
    }
    
    public boolean isSwipeable() {
        AbstractFrame frameChild = this.getAbstractFrame();
        if (frameChild != null) { return frameChild.swipeable; }
        // A fragment without a frame is swipeable by default.
        return true;
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if (sideActionsEnabled()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainFragmentActivity) {
                ((MainFragmentActivity) activity).closeSideActions();
            }
        }
    }
    
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }
    
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Only make menu visible if it has actions
        menuVisible = menuVisible && hasActions();
        super.setMenuVisibility(menuVisible);
        // The menu is built again also without actions, so the last page's items go.
        if (getView() != null) {
            getView().post(new Runnable() {
                
                @Override
                public void run() {
                    if (activity == null) return;
                    activity.supportInvalidateOptionsMenu();
                }
            });
        }
    }
    
    public boolean sideActionsEnabled() {
        return this.sideActionsEnabled;
    }
    
    public void setSideActions(boolean sideActions) {
        this.sideActionsEnabled = sideActions;
    }
    
    /**
     * @return True if the {@link AbstractFrame} or the fragment's
     *         ViewPagerFragment parent defines actions.
     */
    public boolean hasActions() {
        AbstractFrame frameChild = getAbstractFrame();
        if (frameChild != null) {
            if (frameChild.hasActions()) { return true; }
        }
        
        // Check whether the fragment's ViewPagerFragment parent defines an
        // {@link AbstractAction}.
        ViewPagerFragment viewPagerFragmentParent = getViewPagerFragmentParent();
        if (viewPagerFragmentParent != null && viewPagerFragmentParent.hasActions()) { return true; }
        return false;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only the active fragment, or a pager, fills the menu, so items from hidden pages do not
        // build up.
        if (isActive() || this instanceof ViewPagerFragment) {
            menu.clear();
            prepareOptionsMenu(menu);
        }
    }
    
    protected void prepareOptionsMenu(Menu menu) {
        if (isActive() || this instanceof ViewPagerFragment) {
            MasterFragment fragment = parentFragment;
            // A pager parent adds its own items first, and this fragment's items are added after
            // them.
            if (fragment instanceof ViewPagerFragment) {
                ((ViewPagerFragment)fragment).prepareOptionsMenu(menu);
            } else {
                menu.clear();
            }
            prepareMenu(menu, getAbstractFrame());
        }
    }

    protected void prepareSideMenu(AbstractFrame frameChild) {
        // A pager's first page becomes active before it is attached, so the activity it was made
        // for is used.
        FragmentActivity activity = getMasterFragmentActivity();
        if (activity instanceof MainFragmentActivity && frameChild.hasSideActions()) {
            // A frame that has side actions must be a Frame for this cast.
            for (ActionInterface action : ((Frame) frameChild).side.getActions()) {
                if (action.isValid(this, frameChild)) {
                    ((MainFragmentActivity) activity).addSideAction(action);
                }
            }
        }
    }

    private void prepareMenu(Menu menu, AbstractFrame frameChild) {
        if (frameChild != null && frameChild.hasActions()) {
            // Submenus are keyed by their resolved title, so actions with the same submenu name
            // share one submenu.
            Map<String, SubMenu> subMenus = new HashMap<String, SubMenu>();
            for (ActionInterface action : frameChild.getActions()) {
                if (action.isValid(this, frameChild)){
                    // If action requires submenu, generate submenu structure
                    // first.
                    if (action.isSubMenu()) {
                        String title = App.getStringResource(action.getSubMenuName());
                        SubMenu subMenu = subMenus.get(title);
                        if (subMenu == null) {
                            subMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, title);
                            subMenus.put(title, subMenu);
                        }
                        addMenuItem(subMenu, action);
                    } else {
                        addMenuItem(menu, action);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return this.onOptionsItemSelected(menuItem, this.getAbstractFrame());
    }
    
    public boolean onOptionsItemSelected(MenuItem menuItem, AbstractFrame frameChild) {
        // Check whether the fragment's ViewPagerFragment parent defines an
        // {@link AbstractAction}.
        boolean result = false; 
        // A pager parent gets the first chance at the item. Otherwise the first action with a
        // matching id runs, and its result is returned.
        if (parentFragment instanceof ViewPagerFragment && parentFragment.onOptionsItemSelected(menuItem, parentFragment.getAbstractFrame())) {
            result = true; 
        } else if (frameChild != null && frameChild.hasActions()) {
            ActionInterface action;
            for (AbstractAction abstractAction : frameChild.getActions()) {
                action = abstractAction;
                if (menuItem.getItemId() == action.getActionId()) {
                    result = action.execute(this, frameChild);
                    break;
                }
            }
        }
        return result;
    }
    
    protected void addMenuItem(Menu menu, ActionInterface action) {
        MenuItem menuItem;
        if (action.isActionBarItem()) {
            menuItem = menu.add(contextId, action.getActionId(), Menu.NONE, App.getStringResource(action.getTitle()));
            // Action bar items are always shown on the bar, never moved to the overflow.
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(contextId, action.getActionId(), Menu.NONE, App.getStringResource(action.getTitle()));
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AbstractFrame frameChild = getAbstractFrame();
        // A context menu is built only for folders shown in a list, and only for entries that are
        // frames, not headers or loading rows.
        if (frameChild instanceof Folder && v instanceof AbsListView) {
            // Check whether item to add ContextMenu to is of class {@link
            // AbstractFrame}
            // otherwise don't add a ContextMenu (Headers, loading items, ...)
            Object object = ((AbsListView) v).getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (object instanceof AbstractFrame) {
                // {@link AbstractAction} can be added
                ActionInterface action;
                if (frameChild != null && frameChild.hasActions()) {
                    for (AbstractAction abstractAction : frameChild.getActions()) {
                        // From the folder's own actions, only metadata actions apply to a single
                        // entry.
                        if (abstractAction instanceof AbstractMetadataAction) {
                            addMenuItem(menu, abstractAction);
                        }
                    }
                }
                // The item's actions are offered also when the folder has no actions of its own.
                if (((Canvas) frameChild).item != null) {
                    for (AbstractAction abstractAction : ((Canvas) frameChild).item.actions) {
                        action = abstractAction;
                        addMenuItem(menu, action);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item from this fragment
        if (item.getGroupId() == contextId) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = menuInfo.position;
            View view = menuInfo.targetView;
            if (view != null && view.getParent() instanceof AbsListView && position >= 0) {
                Object object = ((AbsListView) view.getParent()).getAdapter().getItem(position);
                if (!(object instanceof AbstractFrame)) { return false; }
                AbstractFrame frameChild = getAbstractFrame();
                if (frameChild != null && frameChild.hasActions()) {
                    for (AbstractAction abstractAction : frameChild.getActions()) {
                        ActionInterface action = abstractAction;
                        if (item.getItemId() == action.getActionId()) {
                            // The action runs on the long-pressed list entry, not on the folder
                            // that owns the action. The list then shows what it changed.
                            action.execute(this, (AbstractFrame)object);
                            refresh();
                            return true;
                        }
                    }
                }
                // Not one of the folder's actions: the item action with the chosen id runs on the
                // entry.
                if (frameChild instanceof Canvas && ((Canvas) frameChild).item != null) {
                    for (AbstractAction abstractAction : ((Canvas) frameChild).item.actions) {
                        ActionInterface action = abstractAction;
                        if (item.getItemId() == action.getActionId()) {
                            action.execute(this, (AbstractFrame)object);
                            refresh();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    public ViewPagerFragment getViewPagerFragmentParent() {
        if (parentFragment != null) { return getViewPagerFragmentParent(parentFragment); }
        return null;
    }
    
    private ViewPagerFragment getViewPagerFragmentParent(MasterFragment parentFragment) {
        // The check against this stops a fragment that is its own parent from being returned. The
        // search goes up the chain until a pager is found.
        if (parentFragment != null && this != parentFragment) {
            if (parentFragment instanceof ViewPagerFragment) {
                return (ViewPagerFragment) parentFragment;
            } else if (parentFragment.parentFragment != null) { return getViewPagerFragmentParent(parentFragment.parentFragment); }
        }
        return null;
    }
    
    public String getFragmentTag() {
        // Use the {@link AbstractFrame} as tag for the Fragment.
        String tag;
        // The frame's text is cached, so the tag still matches after the frame is gone. Without
        // either, the fragment's own text is used.
        if (this.getAbstractFrame() != null) {
            tag = this.getAbstractFrame().toString();
            fragmentTag = tag;
        } else if (fragmentTag != null) {
            tag = fragmentTag;
        } else {
            tag = this.toString();
        }
        return tag;
    }
    
    public String getTitle() {
        AbstractFrame frameChild = getAbstractFrame();
        return frameChild == null ? null : frameChild.getTitle();
    }

    public String getFrameChildTitle() {
        return getAbstractFrame() != null ? getAbstractFrame().getTitle() : null;
    }
    
    /**
     * The {@link ViewPagerFragment} provides the ability to return the visible
     * {@link MasterFragment} within a {@link ViewPagerFragment}. Fragments
     * without nested fragments return null.
     * 
     * @return The visible {@link Fragment} or null.
     */
	public Fragment getVisibleFragment() {
		return null;
	}
    
    public boolean isActive() {
        return this.isActive;
    }
    
    public void setActive(boolean active) {
        this.isActive = active;
    }
    
    @Override
    public void onFragmentActive() {
        CustomLog.i(TAG, "Fragment [" + this + "] is active: " + getFragmentTag());
        this.isActive = true;
        setMenuVisibility(true);
        setTitle();
        // A frame with side actions puts them into the side drawer of the main screen.
        AbstractFrame frameChild = getAbstractFrame();
        if (frameChild != null && frameChild.hasSideActions()) {
            setSideActions(true);
            prepareSideMenu(frameChild);
        }
    }
    
    @Override
    public void onFragmentActiveDelayed() {
    }

    @Override
    public void onFragmentInactive() {
        CustomLog.i(TAG, "Fragment [" + this + "] is inactive: " + getFragmentTag());
        this.isActive = false;
        // The side drawer holds the side actions of the active page only.
        AbstractFrame frameChild = getAbstractFrame();
        FragmentActivity activity = getMasterFragmentActivity();
        if (frameChild != null && frameChild.hasSideActions() && activity instanceof MainFragmentActivity) {
            for (ActionInterface action : ((Frame) frameChild).side.getActions()) {
                ((MainFragmentActivity) activity).removeSideAction(action);
            }
        }
    }
    
    @Override
    public void onFragmentInactiveDelayed() {
    }
    
    protected void setTitle() {
        MasterFragmentActivity activity = getMasterFragmentActivity();
        if (activity instanceof MainFragmentActivity) {
            if (!((MainFragmentActivity) activity).setCustomTitle(getAbstractFrame())) activity.setActionBarTitle(getTitle());
        }
    }
    
    public void onAnimationEnd() {
        // Dummy callback which will be overriden when needed.
    }
    
    /**
     * Checks whether two {@link MasterFragment}s are the same. They must have
     * the same implementation and the same fragment tag.
     * 
     * @param otherFragment
     * @return true if both {@link MasterFragment}s are the same.
     */
    public boolean sameAs(MasterFragment otherFragment) {
        // Two fragments are the same only with the same class and equal tags.
        if (otherFragment != null && this.getClass().equals(otherFragment.getClass())) {
            String otherTag = otherFragment.getFragmentTag();
            if (otherTag != null) {
                String tag = this.getFragmentTag();
                if (tag != null && tag.equals(otherTag)) { return true; }
            }
        }
        return false;
    }
    
    @SuppressLint("NewApi")
    public void setLayerType(int layerType) {
        // View layer types exist only from API 11 on.
        if (App.availableInAPI(Build.VERSION_CODES.HONEYCOMB) && getView() != null) {
            getView().setLayerType(layerType, null);
        }
    }
    
    public void remove() {
        // Try to remove fragment from FragmentManager.
        FragmentManager fragmentManager = getFragmentManager();
        // Removal is tried in both the fragment manager and the child manager. isRemoved becomes
        // true if either one held the fragment.
        if (FragmentManagerUtils.containsFragment(fragmentManager, getFragmentTag())) {
            this.previousFragment = null;
            fragmentManager.beginTransaction().remove(this).commit();
            CustomLog.v(STATIC_TAG, "Removing fragment: " + this.toString());
            isRemoved = true;
        } else {
            CustomLog.v(STATIC_TAG, "Error removing fragment: " + this.toString());
        }
        
        // Try to remove fragment from ChildFragmentManager.
        fragmentManager = getChildFragmentManager();
        if (FragmentManagerUtils.containsFragment(fragmentManager, getFragmentTag())) {
            this.previousFragment = null;
            fragmentManager.beginTransaction().remove(this).commit();
            CustomLog.v(STATIC_TAG, "Removing fragment: " + this.toString());
            isRemoved = true;
        } else {
            CustomLog.v(STATIC_TAG, "Error removing fragment from child fragmentmanager : " + this.toString());
        }
    }
    
    public void removeDelayed(long delay) {
        final Activity activity = getActivity();
        if (activity != null) {
            // This posts to the main thread. If the fragment is not attached, nothing is
            // scheduled.
            Handler handler = new Handler(activity.getMainLooper());
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    MasterFragment.this.remove();
                }
            }, delay);
        }
    }

    @Override
    public void refreshBadge(){
    }
    
    // LOCATION METHODS
    
    public static CustomLocation getCurrentLocation() {
        return myCurrentLocation;
    }
    
    public static void setMyCurrentLocation(CustomLocation myCustomLocation) {
        MasterFragment.myCurrentLocation = myCustomLocation;
    }
    
    protected void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }
    
    protected void destroyLocationListener() {
        this.locationListener = null;
    }
    
    protected void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }
    
    protected void setLocationRequestInterval(long interval) {
        this.locationRequestInterval = interval;
    }
    
    protected void setLocateMyLocation(boolean locate) {
        this.locateCurrentPosition = locate;
    }
    
    protected void startLocating() {
        // Stopping first keeps a repeated call from registering the listener twice.
        stopLocating();
        if (locateCurrentPosition && this.activity != null && locationListener != null) {
            if (locationManager == null) {
                locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
            }
            // Both GPS and network providers report with a minimum distance of 0, so updates come
            // every interval even without movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRequestInterval, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRequestInterval, 0, locationListener);
            GoogleMap map = getMap();
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }
    
    protected void stopLocating() {
        // This does nothing unless both a manager and a listener are set.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            GoogleMap map = getMap();
            if (map != null) {
                map.setMyLocationEnabled(false);
            }
        }
    }
    
    public void setBackground(Drawable background) {
        this.background = background;
    }
    
    public void makeToast(int resourceId, int length) {
        // Toasts are shown only by the active fragment.
        if (this.isActive()) {
            MasterFragmentActivity.makeToast(resourceId, length, activity);
        }
    }
    
    public void makeToast(String text, int length) {
        if (this.isActive()) {
            MasterFragmentActivity.makeToast(text, length, activity);
        }
    }
    
    /**
     * Shows the dialog built by the given builder if this fragment is active.
     * 
     * @param builder
     *            The builder of the {@link DialogFragment} that must be shown.
     */
    public void showDialog(DialogFragment.Builder builder) {
        if (this.isActive() && builder != null) {
            builder.build().show(this);
        }
    }

    protected boolean isFullscreen() {
        // Full screen here means a transparent action bar and a hidden status bar.
        return (this.activity instanceof MasterFragmentActivity && activity.isActionBarTransparent() && !activity.isStatusBarVisible());
    }
    

    /**
     * Allows the usage of the same {@link MasterFragment} under different
     * circumstances.
     */
    public void reset() {
        // Overwrite to reset fragment.
    }

    public boolean onBackPressed() {
        // Overwrite to handle onBackPressEvent
        return false;
    }
    
    public void setRootFragment(boolean isRootFragment) {
        this.isRootFragment = isRootFragment;
    }
    
    public boolean isRootFragment() {
        return this.isRootFragment;
    }
    
    public int getTabbarHeight() {
        // The tab bar height comes from the nearest pager up the parent chain, and is 0 when there
        // is none.
        if (parentFragment instanceof ViewPagerFragment) { return parentFragment.getTabbarHeight(); }
        return 0;
    }
}
