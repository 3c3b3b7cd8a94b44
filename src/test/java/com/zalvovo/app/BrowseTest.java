/*
 * Each test drives MainFragmentActivity under Robolectric the way a user would. It wipes the data
 * folder and content cache, stores documents with store when it needs them, and starts the screen
 * with launch. It then finds rows by their text, taps them, and checks the action bar title, the
 * shown texts and the intents started. The view-tree helpers find, texts, list and tabs count only
 * visible views. Each action that posts work is followed by Launcher.settle so fragment
 * transactions and adapters have run before asserting. store and launch are also used by
 * BrowseRulesTest.
 */
package com.zalvovo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.EmptyFragment;
import com.zalvovo.app.fragments.ListFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.persistance.model.elements.Subtitle;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ViewHolder;
import com.zalvovo.app.views.navigation.CustomTabButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen browsed as a new user would: lists, tabs, layouts, documents, phone/sms/link rows. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * Set by each test before title, page, tap or tapForIntent is called, since all of them read
	 * it.
	 */
	private MainFragmentActivity activity;

	@Before
	public void clean() {
		AppData.wipe();
		ContentProvider.clearContent();
	}

	@Test
	public void listRowsOpenTheirChildAndBackReturnsToTheList() throws Exception {
		activity = launch();
		assertEquals("Start", title());
		// The root fragment is the tab pager, and page() is the view of its current tab.
		AbsListView list = list(page());
		// the row arrow given a colour is the chevron drawn in it
		Bitmap arrow = ((BitmapDrawable) arrow(row(list, "Contact")).getDrawable()).getBitmap();
		// The whole bitmap is copied into one array of width × height ints so every pixel can be
		// searched for the given colour.
		int[] pixels = new int[arrow.getWidth() * arrow.getHeight()];
		arrow.getPixels(pixels, 0, arrow.getWidth(), 0, 0, arrow.getWidth(), arrow.getHeight());
		assertTrue(IntStream.of(pixels).anyMatch(pixel -> pixel == Color.rgb(0x1E, 0x5A, 0xA8)));
		// The phone row shows no arrow at all.
		assertNull(arrow(row(list, "Call us")));

		tap(list, "Contact");
		assertEquals("Contact", title());
		assertEquals("[Office, Office SMS]", texts(activity.getCurrentFragment().getView()).toString());

		// Back pops the child page and returns to the root tab pager with its title.
		activity.onBackPressed();
		Launcher.settle();
		assertTrue(activity.getCurrentFragment() instanceof ViewPagerFragment);
		assertEquals("Start", title());

		// "About" has one child, its html page, which opens directly.
		tap(list, "About");
		assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
		assertEquals("About", title());
	}

	@Test
	public void tabsChangePageOnTapAndSwipeAndShowUnreadCounts() throws Exception {
		store("welcome.xml", "team.xml");
		activity = launch();
		ViewPagerFragment root = (ViewPagerFragment) activity.getRootFragment();
		List<CustomTabButton> tabs = tabs(root.getView());
		// Tab 1's badge sums the unread counts of the two stored documents, and tab 0 has none.
		assertEquals(5, tabs.get(1).getBadgeCount());
		assertEquals(0, tabs.get(0).getBadgeCount());

		tabs.get(2).performClick();
		Launcher.settle();
		// A tap on tab 2 moves the pager to page 2 and marks the page it left as inactive.
		assertEquals(2, root.getViewPager().getCurrentItem());
		assertEquals("Welcome", title());
		assertFalse(root.getFragments().get(0).isActive());

		// Dragging from x=50 to x=300 moves the finger right, which pages back from 2 to 1 and
		// checks that page's tab.
		swipe(root.getViewPager(), 50, 300);
		assertEquals(1, root.getViewPager().getCurrentItem());
		assertTrue(tabs.get(1).isChecked());
		assertEquals("Documents", title());
		assertFalse(root.getFragments().get(2).isActive());
	}

	@Test
	public void gridSearchListAndEmptyLayouts() throws Exception {
		activity = launch();
		// from the Offices tab, whose map page has a search field and view items, to More
		tabs(activity.getRootFragment().getView()).get(3).performClick();
		Launcher.settle();
		tabs(activity.getRootFragment().getView()).get(4).performClick();
		Launcher.settle();
		// The More page adds no options menu items, and none are left over from the Offices page
		// visited before it.
		assertEquals(0, shadowOf(activity).getOptionsMenu().size());
		assertEquals("More", title());
		AbsListView more = list(page());

		tap(more, "Grid");
		AbsListView grid = list(activity.getCurrentFragment().getView());
		// The grid layout is shown as a GridView with the three items of that canvas.
		assertTrue(grid instanceof GridView);
		assertEquals(3, grid.getCount());
		activity.onBackPressed();
		Launcher.settle();

		tap(more, "Search list");
		View view = activity.getCurrentFragment().getView();
		AbsListView searchList = list(view);
		assertEquals(3, searchList.getCount());
		// The filter is case-insensitive: "WEB" keeps only the row whose title contains "web".
		find(view, EditText.class).get(0).setText("WEB");
		Launcher.settle();
		assertEquals("[Office web page]", texts(searchList).toString());
		activity.onBackPressed();
		Launcher.settle();

		tap(more, "Empty");
		assertTrue(activity.getCurrentFragment() instanceof EmptyFragment);
		// The empty layout gives an EmptyFragment whose view has no children.
		assertEquals(0, ((ViewGroup) activity.getCurrentFragment().getView()).getChildCount());
	}

	@Test
	public void folderListsStoredDocumentsAndOpensThemInTheirLayout() throws Exception {
		store("welcome.xml", "team.xml", "opening-hours.xml");
		activity = launch();
		List<CustomTabButton> tabs = tabs(activity.getRootFragment().getView());
		tabs.get(1).performClick();
		Launcher.settle();
		AbsListView folder = list(page());
		View welcome = row(folder, "Welcome");
		assertEquals("[Welcome, Good to have you here, Start with the news]", texts(welcome).toString());
		BadgeImageView icon = find(welcome, BadgeImageView.class).get(0);
		assertNotNull(icon.getDrawable());
		// badgeCount is a private field, so it is read by reflection; welcome.xml's count is 2.
		Field badge = BadgeImageView.class.getDeclaredField("badgeCount");
		badge.setAccessible(true);
		assertEquals(2, badge.get(icon));
		// laid out: the title beside the icon, each subtitle on its own line below it
		welcome.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		welcome.layout(0, 0, 480, welcome.getMeasuredHeight());
		List<TextView> lines = find(welcome, TextView.class);
		// The title's container starts at or right of the icon's right edge, and each subtitle
		// starts at or below the bottom of the line above.
		assertTrue(((View) lines.get(0).getParent()).getLeft() >= icon.getRight());
		assertTrue(lines.get(1).getTop() >= lines.get(0).getBottom() && lines.get(2).getTop() >= lines.get(1).getBottom());

		tap(folder, "Our team");
		assertEquals("Our team", title());
		assertEquals("[Dr. Huber, Write to us]", texts(list(activity.getCurrentFragment().getView())).toString());
		activity.onBackPressed();
		Launcher.settle();
		assertEquals("Documents", title());

		// The sam canvas tab shows /docs/news/welcome.xml, so tapping it brings that tab to the front.
		tap(folder, "Welcome");
		assertTrue(tabs.get(2).isChecked());
		assertEquals("Welcome", title());
		assertEquals("[News, Call us, Office]", texts(list(page())).toString());
	}

	@Test
	public void phoneSmsAndLinkRowsStartTheirAppsAndWebRowsOpenThePage() throws Exception {
		activity = launch();
		AbsListView list = list(page());
		// describe joins the action and the data URI, for example "android.intent.action.DIAL
		// tel:+49891234567".
		assertEquals(Intent.ACTION_DIAL + " tel:+49891234567", describe(tapForIntent(list, "Call us")));
		Intent sms = tapForIntent(list, "Send a message");
		assertEquals(Intent.ACTION_VIEW + " sms:+49891234567", describe(sms));
		// The message text travels in the sms_body extra.
		assertEquals("Hello", sms.getStringExtra("sms_body"));
		assertEquals(Intent.ACTION_DIAL + " tel:+49891234567", describe(tapForIntent(list, "Phone link")));
		assertEquals(Intent.ACTION_VIEW + " sms:+49891234567", describe(tapForIntent(list, "SMS link")));
		assertEquals(Intent.ACTION_VIEW + " mailto:info@example.com", describe(tapForIntent(list, "Mail link")));

		tap(list, "Web page");
		MasterFragment web = activity.getCurrentFragment();
		assertTrue(web instanceof WebViewFragment);
		// A web row opens a WebViewFragment over the Http frame, whose URL is the page address.
		assertEquals("http://www.example.com/", ((Http) web.getAbstractFrame()).getContentOrUrl());
	}

	@Test
	public void aFolderOfOneDocumentShowsItInTheDocumentsLayout() throws Exception {
		// app.xml in the layout root replaces the app configuration, giving a single root canvas
		// that is a grid folder over /docs/news.
		File config = new File(SystemInfo.getLayoutRootUrl(), "app.xml");
		config.getParentFile().mkdirs();
		SyncTest.write(config, "<app><canvas type=\"folder\" path=\"/docs/news\" layout=\"grid\" showSingleSam=\"true\" title=\"News\"/></app>");
		try {
			store("welcome.xml");
			activity = launch();
			// With only welcome.xml stored, the folder is replaced by its document, which opens as
			// a ListFragment even though the canvas asks for grid.
			assertTrue(activity.getRootFragment().getAbstractFrame() instanceof SamContent);
			assertEquals(ListFragment.class, activity.getRootFragment().getClass());
		} finally {
			// The folder is wiped again even when an assertion fails.
			AppData.wipe();
		}
	}

	@Test
	public void rowsMadeWithoutAFragmentOrReusedShowTheirOwnItem() throws Exception {
		// The adapter gets the application context instead of a fragment's activity, to cover rows
		// made without a fragment.
		DataAdapter adapter = new DataAdapter(App.getInstance(), 0);
		// The Metadata is built from the same JSON keys that store writes.
		Metadata welcome = new Metadata(new JSONObject().put("id", "n1").put("path", "/docs/news/welcome.xml")
				.put("cm:name", "welcome.xml").put("sbd:title", "Welcome"));
		assertTrue(texts(adapter.getView(welcome)).contains("Welcome"));

		List<AbstractFrame> more = ((Canvas) App.getInstance().getAppProperties().canvas.getChildren().get(4)).getChildren();
		// The second-to-last More row is made first, then passed back as the convert view for the
		// last row, which must show only its own "read" text.
		View row = adapter.getView(1, null, null, more.get(more.size() - 2));
		assertEquals("[read]", texts(adapter.getView(1, row, null, more.get(more.size() - 1))).toString());

		Frame office = new Frame((AbstractFrame) null);
		office.setTitle("Office");
		Subtitle open = new Subtitle();
		open.subtitle = "Open today";
		office.subtitles = new ArrayList<Subtitle>(java.util.Arrays.asList(open));
		// The second call reuses the row made by the first. The same title and a single subtitle
		// line show that reuse adds nothing twice.
		row = DataAdapter.createFrameView(App.getInstance(), office, new ViewHolder(), null, 10, null, null, adapter);
		row = DataAdapter.createFrameView(App.getInstance(), office, new ViewHolder(), null, 10, row, null, adapter);
		assertEquals("[Office, Open today]", texts(row).toString());
	}

	/** Stores SAM documents of the stand-in's data as a sync does, and restarts the configuration. */
	static void store(String... names) throws Exception {
		// Every metadata file of the stub data is read, and only those whose path ends in one of
		// the given file names are stored.
		for (File file : new File("stubs/server/data/meta").listFiles()) {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			String path = json.getString("path");
			String name = new File(path).getName();
			// Matching is by file name alone, so a name present in two folders would be stored
			// twice.
			if (java.util.Arrays.asList(names).contains(name)) {
				json.put("cm:name", name); // the metadata service names each node
				StaticMetadataDB.insert(App.getInstance(), new Metadata(json));
				// The document is copied to the same path under the data root, where the metadata
				// path points.
				copy("stubs/server/data/files" + path, SystemInfo.getRootUrl() + path);
			}
		}
		// The document icon is copied to the fixed image name that the stored rows are expected to
		// show.
		copy("stubs/server/data/files/icons/sam.png", SystemInfo.getImageRootUrl() + "/3f2a6c1e-5b7d-4e21-9a0c-7d1e2f3a4b10.png");
		// The configuration is reloaded so canvases built afterwards see the newly stored
		// documents.
		App.getInstance().loadAppProperties();
	}

	static void copy(String from, String to) throws Exception {
		new File(to).getParentFile().mkdirs();
		// REPLACE_EXISTING lets a file be stored again within one test without throwing.
		Files.copy(new File(from).toPath(), new File(to).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** @return the main screen, started as the launcher does, without the login on top */
	static MainFragmentActivity launch() throws Exception {
		// setup runs the activity through create, start and resume, and settle lets the work it
		// posted run.
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Launcher.settle();
		// Intents started while launching are dropped, so tapForIntent sees only what a tap
		// starts.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	private String title() {
		// A null title becomes the string "null" instead of throwing.
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	private View page() {
		return ((ViewPagerFragment) activity.getRootFragment()).getCurrentFragment().getView();
	}

	private void tap(AbsListView list, String title) throws Exception {
		int position = position(list, title);
		// Selecting the row scrolls it into view. The list child index is the position minus the
		// first visible position.
		list.setSelection(position);
		Launcher.settle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Launcher.settle();
	}

	private Intent tapForIntent(AbsListView list, String title) throws Exception {
		tap(list, title);
		// Returns null if the tap started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String describe(Intent intent) {
		return intent.getAction() + " " + intent.getDataString();
	}

	private static void swipe(View pager, int fromX, int toX) throws Exception {
		long t = android.os.SystemClock.uptimeMillis();
		// The ten move events go from x=50 to 300 in steps of 25 px, 10 ms apart, and the up event
		// comes at 110 ms.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 100, 0));
		Launcher.settle();
	}

	private static ImageView arrow(View row) {
		for (ImageView image : find(row, ImageView.class)) {
			// Badge icons are skipped, so the first other image in the row is its arrow; null
			// means the row has no arrow.
			if (!(image instanceof BadgeImageView)) return image;
		}
		return null;
	}

	private static View row(AbsListView list, String title) {
		// A fresh view is built with no convert view instead of using the on-screen child, so rows
		// scrolled out of view can be inspected too.
		return list.getAdapter().getView(position(list, title), null, list);
	}

	private static int position(AbsListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			// The first row whose texts contain the title wins. Each row is built anew only to be
			// searched.
			if (texts(list.getAdapter().getView(i, null, list)).contains(title)) return i;
		}
		throw new AssertionError("no row " + title + " in " + texts(list));
	}

	private static AbsListView list(View view) {
		// The first list in view-tree order; if the view holds none, the get throws.
		return find(view, AbsListView.class).get(0);
	}

	static List<CustomTabButton> tabs(View view) {
		return find(view, CustomTabButton.class);
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : find(view, TextView.class)) {
			// Tab buttons and edit fields are left out, so tab labels and typed search text never
			// appear among the row texts.
			if (!(text instanceof CustomTabButton || text instanceof EditText)) texts.add(text.getText().toString());
		}
		return texts;
	}

	/** @return the shown views of that type, in view tree order */
	static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// An invisible or gone view is skipped together with all its children.
		if (view == null || view.getVisibility() != View.VISIBLE) return found;
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}
}

