/*
 * Drives the main activity under Robolectric to check what frame actions do: the options menu, the
 * long-press context menu with archive and move, a sam action opening a document, and actions in
 * the side drawer. setUp clears the data, then places one document file under the data root and
 * its metadata row in the store, so the document lists show it. Each test builds the activity
 * through start(), from the shipped configuration or from DESK written as app.xml. It then moves
 * between tabs with page() and reads menus made by optionsMenu() or longPress(). Each step is
 * followed by Launcher.settle() before its results are checked.
 */
package com.zalvovo.app;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.SamContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of frame actions: options, context and side menus; move, archive and sam actions. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

	/** A tab whose list has its own actions (a sam action, two in a submenu) and a side. */
	static final String DESK = "<app><canvas layout=\"tabs\" title=\"Home\"><canvas layout=\"list\" title=\"Desk\">"
			+ "<phone title=\"Call\" number=\"1\"/><sms title=\"Text\" receiver=\"1\" message=\"Hi\"/>"
			+ "<actions><sam titleKey=\"Open welcome\" path=\"/docs/news/welcome.xml\"/>"
			+ "<http title=\"Help\" subMenu=\"More\" url=\"http://www.example.com/help\"/>"
			+ "<http title=\"Imprint\" subMenu=\"More\" url=\"http://www.example.com/imprint\"/></actions>"
			+ "<side><font size=\"20\"/><actions><http title=\"Side help\" url=\"http://www.example.com/\"/></actions></side>"
			+ "</canvas><canvas layout=\"list\" title=\"Other\"/></canvas></app>";

	@Before
	public void setUp() throws Exception {
		AppData.wipe();
		// The content cache is cleared as well as the files, so nothing from another test shows
		// up.
		ContentProvider.clearContent();
		// A document as a sync leaves it: the SAM file under the data root and its row in the store.
		File file = new File(SystemInfo.getRootUrl() + "/docs/news/welcome.xml");
		file.getParentFile().mkdirs();
		// The stub path is relative to the working directory the tests run in.
		Files.copy(new File("stubs/server/data/files/docs/news/welcome.xml").toPath(), file.toPath());
		// The row's path matches the copied file, so the list entry and the file refer to the same
		// document.
		StaticMetadataDB.insert(App.getInstance(), new Metadata(new JSONObject().put("id", "n1")
				.put("path", "/docs/news/welcome.xml").put("cm:name", "welcome.xml").put("sbd:title", "Welcome")));
	}

	@After
	public void tearDown() {
		AppData.wipe();
	}

	@Test
	public void optionsMenuListsTheFrameActionsAndRunsTheChosenOne() throws Exception {
		// With null the shipped configuration is used; its first tab must have a row titled
		// Contact.
		MainFragmentActivity activity = start(null);
		click(page(activity, 0), "Contact");
		Menu menu = optionsMenu(activity);
		assertEquals("[Help]", titles(menu).toString());

		// Choosing Help through the options panel opens a web view on the frame's URL.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		Launcher.settle();
		assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
		assertEquals("http://www.example.com/", ((Http) activity.getCurrentFragment().getAbstractFrame()).getContentOrUrl());
	}

	@Test
	public void longPressOnADocumentOffersItsActionsAndMoveMovesIt() throws Exception {
		MainFragmentActivity activity = start(null);
		// Tab 1 lists the document; long-pressing its first row offers Archive at index 0 and Move
		// to read at index 1.
		Menu menu = longPress(activity, page(activity, 1));
		assertEquals("[Archive, Move to read]", titles(menu).toString());

		// After the move, the tab list is empty, the file sits under docs/read, and the Read
		// folder on the More tab lists it.
		assertTrue(menu.performIdentifierAction(menu.getItem(1).getItemId(), 0));
		assertEquals(0, page(activity, 1).getCount());
		assertTrue(new File(SystemInfo.getRootUrl() + "/docs/read/welcome.xml").isFile());
		assertFalse(new File(SystemInfo.getRootUrl() + "/docs/news/welcome.xml").exists());
		assertEquals("[welcome.xml]", documentsOfMoreFolder(activity, "Read").toString());
		// Going back to tab 1 still shows no rows.
		activity.onBackPressed();
		Launcher.settle();
		assertEquals(0, page(activity, 1).getCount());
	}

	@Test
	public void archiveListsTheDocumentInTheArchiveFolder() throws Exception {
		MainFragmentActivity activity = start(null);
		Menu menu = longPress(activity, page(activity, 1));
		// Index 0 is Archive; once it runs, the document leaves tab 1.
		assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
		assertEquals(0, page(activity, 1).getCount());

		assertEquals("[welcome.xml]", documentsOfMoreFolder(activity, "Archive").toString());
		// it opens from there, and the path that the next sync uploads is the archive's
		AbsListView archive = (AbsListView) activity.getCurrentFragment().getView();
		// The archived row's metadata path is /archive/welcome.xml, and clicking it opens the
		// document as SAM content.
		assertEquals("/archive/welcome.xml", ((Metadata) archive.getItemAtPosition(0)).getMetadataValue(Metadata.Item.PATH));
		archive.performItemClick(null, 0, 0);
		Launcher.settle();
		assertTrue(activity.getCurrentFragment().getAbstractFrame() instanceof SamContent);
	}

	@Test
	public void samActionOpensTheDocumentInPlaceOfTheScreen() throws Exception {
		// DESK's first options item is the sam action, titled by its titleKey.
		MainFragmentActivity activity = start(DESK);
		Menu menu = optionsMenu(activity);
		assertEquals("Open welcome", menu.getItem(0).getTitle());

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		Launcher.settle();
		AbstractFrame shown = activity.getCurrentFragment().getAbstractFrame();
		assertTrue(shown instanceof SamContent);
		// The opened frame's root metadata names the file placed by setUp.
		assertEquals("welcome.xml", shown.getRootMetadata().filename);
	}

	@Test
	public void sideActionsShowInTheDrawerAndRunWhenChosen() throws Exception {
		MainFragmentActivity activity = start(DESK);
		// The side list and the drawer are private fields of the activity, read by reflection.
		ListView side = ReflectionHelpers.getField(activity, "sideActionList");
		DrawerLayout drawer = ReflectionHelpers.getField(activity, "drawerLayout");
		assertEquals(1, side.getCount());
		// The row's first child holds the title, and the size 20 from the side's font element is
		// its text size.
		TextView row = (TextView) ((android.view.ViewGroup) side.getAdapter().getView(0, null, side)).getChildAt(0);
		assertEquals("Side help", row.getText().toString());
		assertEquals(20f, row.getTextSize(), 0.01f);
		// the drawer holds the side actions of the page shown only
		page(activity, 1);
		assertEquals(0, side.getCount());
		page(activity, 0);
		assertEquals(1, side.getCount());

		// The drawer is opened twice with no close between; closing the options panel must then
		// shut it once the slide has run.
		drawer.openDrawer(side, false);
		drawer.openDrawer(side, false);
		Menu menu = optionsMenu(activity);
		activity.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(side));

		drawer.openDrawer(side, false);
		// Choosing the side row also closes the drawer and shows that row's web page.
		side.performItemClick(null, 0, 0);
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(side));
		assertEquals("http://www.example.com/", ((Http) activity.getCurrentFragment().getAbstractFrame()).getContentOrUrl());
	}

	/** Runs the drawer's slide to its end frame by frame: Robolectric draws no frames. */
	private static void slide(DrawerLayout drawer) {
		// 40 steps of 20 ms give 800 ms of main-looper time, and each computeScroll moves the
		// drawer one step along its slide.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	/** Starts the main screen with the shipped configuration, or with the given one. */
	private static MainFragmentActivity start(String config) throws Exception {
		if (config != null) {
			// The given configuration is written to the layout root before the app properties are
			// loaded, so the activity is built from it.
			File file = new File(SystemInfo.getLayoutRootUrl(), "app.xml");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), config.getBytes("UTF-8"));
		}
		App.getInstance().loadAppProperties();
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Launcher.settle();
		return activity;
	}

	/** Shows the tab at position and gives its list. */
	private static ListView page(MainFragmentActivity activity, int position) throws Exception {
		ViewPagerFragment root = (ViewPagerFragment) activity.getRootFragment();
		root.setCurrentFragment(position, false);
		Launcher.settle();
		// The shown tab's fragment view is its list.
		return (ListView) root.getCurrentFragment().getView();
	}

	private static void click(AbsListView list, String title) throws Exception {
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are frames matched by title; the first match is clicked, and a missing title
			// fails the test.
			if (title.equals(((AbstractFrame) list.getItemAtPosition(i)).getTitle())) {
				list.performItemClick(null, i, i);
				Launcher.settle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static Menu optionsMenu(MainFragmentActivity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// The menu is created and then prepared, the way the window does it before showing the
		// options panel.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Long-presses the first row and gives the context menu the window then shows. */
	private static Menu longPress(MainFragmentActivity activity, ListView list) throws Exception {
		assertTrue(list.getChildAt(0).performLongClick());
		// The context menu the long press opened is read from the window's private mContextMenu
		// field.
		return ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
	}

	/** Opens the folder of that title on the More tab and gives the file names it lists. */
	private static List<String> documentsOfMoreFolder(MainFragmentActivity activity, String title) throws Exception {
		// In the shipped configuration, position 4 is the More tab.
		click(page(activity, 4), title);
		AbsListView list = (AbsListView) activity.getCurrentFragment().getView();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Folder rows are metadata entries, so file names are read from them directly.
			names.add(((Metadata) list.getItemAtPosition(i)).filename);
		}
		return names;
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}
}
