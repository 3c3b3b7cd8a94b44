/*
 * Tests the web pages of the configuration and the app links their pages pass to the
 * WebViewClient: plain http links stay in the view, html frames load their markup, and the schemes
 * metadata:, sam:, samget:, zalvovo:, home:, sync:, tel:, ticket: and mailto: each start their own
 * action, with goBack and goHome following any of them. setUp wipes local data and the static
 * content cache, creates the data root and opens the main activity logged in. tap, about and
 * pageOnDocuments open a page, and follow hands a link to the page's client as a user tap would.
 * Tests that need the network start their own ServerStandIn and stop it in finally.
 */
package com.zalvovo.app;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.WebViewFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.utils.web.WebUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web pages of the configuration and the app links their pages call (ProtocolHandler). */
@RunWith(RobolectricTestRunner.class)
public class WebLinksTest {

	private MainFragmentActivity activity;

	@Before
	public void setUp() {
		AppData.wipe();
		ContentProvider.clearContent(); // a static cache: a new process starts without one
		new File(SystemInfo.getRootUrl()).mkdirs(); // on a device the app's folder always exists
		// Marks the app logged in before the activity is built.
		LoginActivity.saveStatusFlagStatic(true);
		activity = start();
	}

	static MainFragmentActivity start() {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Runs posted work so the fragments exist when tests read them.
		settle();
		return activity;
	}

	static void settle() {
		try {
			// Wraps the checked InterruptedException so callers need no throws clause.
			Launcher.settle();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static ViewPagerFragment root(MainFragmentActivity activity) {
		return (ViewPagerFragment) activity.getRootFragment();
	}

	/** Taps the row with that title in the list of the fragment. */
	static void tap(MasterFragment fragment, String title) {
		ListView list = (ListView) fragment.getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only AbstractFrame rows are compared by title, and every matching row is clicked
			// before one settle.
			if (item instanceof AbstractFrame && title.equals(((AbstractFrame) item).getTitle())) {
				shadowOf(list).performItemClick(i);
			}
		}
		settle();
	}

	/** The web view of the page on screen. */
	static WebView page(MainFragmentActivity activity) {
		// The cast throws unless the fragment on screen is a WebViewFragment.
		return (WebView) ((WebViewFragment) activity.getCurrentFragment()).getView();
	}

	/** Opens a page from the Documents folder tab, as the tab's actions open pages. */
	static WebView pageOnDocuments(MainFragmentActivity activity) {
		// Selects page 1, the Documents tab, so the Http action below opens its page from there.
		root(activity).setCurrentFragment(1, false);
		settle();
		MasterFragment documents = root(activity).getFragments().get(1);
		// Runs an Http action with the Documents tab as its source, so links that save or go back
		// return to this folder.
		new Http("http://www.example.com/new").execute(documents, documents.getAbstractFrame());
		settle();
		return page(activity);
	}

	/** The page hands a link to its client, as the WebView does when the user follows it. */
	static boolean follow(WebView view, String url) {
		// True means the client handled the link itself; false leaves it to the WebView to load.
		return view.getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	private WebView about() {
		tap(root(activity).getFragments().get(0), "About");
		return page(activity);
	}

	private int stack() {
		// 0 means the root tabs are showing; each page opened on top adds one.
		return activity.getSupportFragmentManager().getBackStackEntryCount();
	}

	private String login(ServerStandIn server) throws Exception {
		server.use();
		AccountUtil.storeCredentials("demo", "secret");
		// Returns the ticket the server issued for demo/secret, so a test can compare what the
		// page receives.
		return WebUtil.getAlfTicket(App.getInstance());
	}

	@Test
	public void httpFrameLoadsItsUrlAndKeepsPlainLinks() {
		tap(root(activity).getFragments().get(0), "Web page");
		WebView view = page(activity);
		// The frame's URL is loaded, and an http link returns false so the WebView follows it with
		// no activity started.
		assertEquals("http://www.example.com/", shadowOf(view).getLastLoadedUrl());
		assertFalse(follow(view, "http://www.example.com/more"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void htmlFrameShowsItsHtml() {
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(about()).getLastLoadDataWithBaseURL();
		// An html frame is loaded through loadDataWithBaseURL as text/html, not from a URL.
		assertTrue(loaded.data.startsWith("<h1>About</h1>"));
		assertEquals("text/html", loaded.mimeType);
	}

	@Test
	public void metadataLinkWritesIntoTheDocumentAndItsBadgeUpdates() throws Exception {
		ServerStandIn server = new ServerStandIn();
		try {
			login(server);
			// A sync first fills /docs/news from the server; the loop waits up to twenty rounds
			// for goHome to empty the stack.
			assertTrue(follow(about(), "sync:?goHome=true"));
			for (int i = 0; i < 20 && stack() > 0; i++) settle();
			WebView view = pageOnDocuments(activity);
			// Writes sbd:unread as {} (%7B%7D) and a new title into welcome.xml's metadata, then
			// goBack returns to the Documents tab.
			assertTrue(follow(view, "metadata:/docs/news/welcome.xml?sbd:unread=%7B%7D&sbd:title=Read&goBack=true"));
			settle();
			ListView documents = (ListView) root(activity).getFragments().get(1).getView();
			Metadata welcome = null;
			for (int i = 0; i < documents.getAdapter().getCount(); i++) {
				Metadata row = (Metadata) documents.getAdapter().getItem(i);
				if ("welcome.xml".equals(row.filename)) welcome = row;
			}
			assertEquals("Read", welcome.getMetadataValue(Metadata.Item.TITLE));
			// An empty unread value gives a badge count of 0.
			assertEquals(0, welcome.getBadgeCount());
		} finally {
			server.stop();
		}
	}

	@Test
	public void samLinkSavesANewDocumentIntoTheFolderTab() throws Exception {
		File template = new File(SystemInfo.getRootUrl(), "templates/note.xml");
		template.getParentFile().mkdirs();
		Files.write(template.toPath(), "<sam title=\"Note\"><content layout=\"list\"/></sam>".getBytes("UTF-8"));
		// sam: copies the template into /docs/news with prefix 1 and the given title and subtitle
		// as metadata.
		assertTrue(follow(pageOnDocuments(activity), "sam:/templates/note.xml?sbd:title=My%20note&sbd:subtitle=Draft&goBack=true"));
		File saved = new File(SystemInfo.getRootUrl(), "docs/news/1_note.xml");
		for (int i = 0; i < 10 && !saved.exists(); i++) settle();
		assertTrue(saved.exists());
		// the save ends after the page has gone back; the folder tab it came from lists the document
		settle();
		ListView documents = (ListView) root(activity).getFragments().get(1).getView();
		// The new document is the first row, as setUp left the folder empty.
		Metadata row = (Metadata) documents.getAdapter().getItem(0);
		assertEquals("1_note.xml", row.filename);
		assertEquals("My note", row.getMetadataValue(Metadata.Item.TITLE));
		assertEquals("[Draft]", java.util.Arrays.toString(row.getSubtitle()));
	}

	@Test
	public void samgetLinkReachesThePageListener() {
		ShadowLog.clear();
		// samget: is passed to the page's listener, which logs sam_get under the tag
		// CustomWebView.
		assertTrue(follow(about(), "samget:?id=42"));
		assertTrue(ShadowLog.getLogsForTag("CustomWebView").get(0).msg.contains("sam_get"));
	}

	@Test
	public void zalvovoLinkShowsAndHidesTheLoadingDialog() {
		WebView view = about();
		ShadowLog.clear();
		// progressIndicator=true shows a dialog at once; false hides it after a settle, and each
		// link logs one line.
		assertTrue(follow(view, "zalvovo:?progressIndicator=true"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(follow(view, "zalvovo:?progressIndicator=false"));
		settle();
		assertFalse(dialog.isShowing());
		assertEquals(2, ShadowLog.getLogsForTag("CustomWebView").size());
	}

	@Test
	public void homeLinkReturnsHome() {
		// home: pops the back stack back to the root fragment.
		assertTrue(follow(about(), "home:"));
		settle();
		assertEquals(0, stack());
		assertTrue(activity.getCurrentFragment().isRootFragment());
	}

	@Test
	public void syncLinkSyncsAndThenReturnsHome() throws Exception {
		ServerStandIn server = new ServerStandIn();
		try {
			login(server);
			assertTrue(follow(about(), "sync:?goHome=true"));
			// The page stays on the stack while the sync runs and is popped only once it ends,
			// which the loop waits up to twenty rounds for.
			assertEquals(1, stack());
			for (int i = 0; i < 20 && stack() > 0; i++) settle();
			assertEquals(0, stack());
			assertTrue(new File(SystemInfo.getRootUrl(), "docs/news/welcome.xml").exists());
		} finally {
			server.stop();
		}
	}

	@Test
	public void telLinkOpensTheDialer() {
		// tel: starts ACTION_DIAL with the number unchanged.
		assertTrue(follow(about(), "tel:+49891234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49891234567", dial.getDataString());
	}

	@Test
	public void ticketLinkHandsTheTicketToThePage() throws Exception {
		ServerStandIn server = new ServerStandIn();
		try {
			String ticket = login(server);
			WebView view = about();
			assertTrue(follow(view, "ticket:"));
			// The ticket arrives later; the page gets it as a javascript:setAlfTicket call with
			// the ticket the server issued.
			for (int i = 0; i < 10 && shadowOf(view).getLastLoadedUrl() == null; i++) settle();
			assertEquals("javascript:setAlfTicket('" + ticket + "')", shadowOf(view).getLastLoadedUrl());
		} finally {
			server.stop();
		}
	}

	@Test
	public void mailtoLinkOpensTheMailApp() {
		WebView about = about();
		assertTrue(follow(about, "mailto:info@example.com"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.com", mail.getDataString());
		// with no mail app on the device the link opens nothing, and the app goes on
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(follow(about, "mailto:info@example.com"));
	}

	@Test
	public void goBackAndGoHomeFollowAnyLink() {
		tap(root(activity).getFragments().get(0), "Contact");
		MasterFragment contact = activity.getCurrentFragment();
		// The Contact frame's first action is a page opened from the options menu.
		AbstractFrame help = (AbstractFrame) contact.getAbstractFrame().getActions().get(0);
		contact.onOptionsItemSelected(new RoboMenuItem(help.getActionId()));
		// goBack on a zalvovo: link pops the help page, leaving Contact on screen with a stack of
		// 1.
		assertTrue(follow(page(activity), "zalvovo:?goBack=true"));
		assertEquals(1, stack());
		assertTrue(activity.getCurrentFragment() == contact);
		contact.onOptionsItemSelected(new RoboMenuItem(help.getActionId()));
		assertEquals(2, stack());
		// goHome also works on a samget: link, emptying a stack of two pages.
		assertTrue(follow(page(activity), "samget:?goHome=true"));
		assertEquals(0, stack());
	}
}
