package com.zalvovo.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.Move;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.Sync;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.utils.Reflection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Node ids from the server's data: TEAM's meta file goes with /docs/news/team.xml and HOURS's
	 * with /docs/news/opening-hours.xml, as the tests below edit them.
	 */
	static final String TEAM = "3f2a6c1e-5b7d-4e21-9a0c-7d1e2f3a4b03";
	static final String HOURS = "3f2a6c1e-5b7d-4e21-9a0c-7d1e2f3a4b02";

	private ServerStandIn server;
	private MainFragmentActivity main;

	@Before
	public void openMainScreenLoggedIn() throws Exception {
		server = new ServerStandIn();
		main = mainScreenLoggedIn(server);
	}

	/** Empty local data, the app pointed at the server, a saved login and the main screen. */
	static MainFragmentActivity mainScreenLoggedIn(ServerStandIn server) throws Exception {
		// Order matters: listeners are cleared before any sync can start, the host is set before
		// the activity is built, and credentials and the logged-in flag are stored so the activity
		// starts as logged in.
		AppData.wipe();
		// SyncListener.listener is static, so listeners from an earlier test would otherwise still
		// be called.
		SyncListener.listener.clear();
		server.use();
		AccountUtil.storeCredentials("demo", "secret");
		LoginActivity.saveStatusFlagStatic(true);
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Runs the work the activity posted during setup before a test touches it.
		Launcher.settle();
		return main;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void syncRowFetchesTheDocumentsWithProgressAndAdvancesTheAnchor() throws Exception {
		syncFromRow();
		// The three documents of /docs/news appear; titles are sorted so the server's order does
		// not matter.
		assertEquals("[Opening hours, Our team, Welcome]", documentsShown(main).toString());
		assertTrue(local("docs/news/team.xml").contains("Dr. Huber"));
		// An image from the server's data lands in the image folder under the local data root.
		assertTrue(new File(SystemInfo.getRootUrl(), "image/3f2a6c1e-5b7d-4e21-9a0c-7d1e2f3a4b10.png").isFile());
		// Any positive anchor shows the sync stored a server time.
		assertTrue(AccountUtil.getAnchor() > 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The latest dialog is the sync's progress dialog, already closed once the listener has
		// fired.
		assertTrue(progress instanceof ProgressDialog);
		assertFalse(progress.isShowing());
	}

	@Test
	public void serverChangesAndDeletionsArriveWithTheNextSync() throws Exception {
		syncFromRow();
		// The first sync's anchor, which the second must exceed.
		long anchor = AccountUtil.getAnchor();
		// an admin edits one document and deletes another on the server
		File meta = new File(server.data, "meta/" + TEAM + ".json"), team = new File(server.data, "files/docs/news/team.xml");
		write(meta, read(meta).replace("\"Our team\"", "\"Our new team\""));
		write(team, read(team).replace("Dr. Huber", "Dr. Maier"));
		new File(server.data, "files/docs/news/opening-hours.xml").delete();
		new File(server.data, "meta/" + HOURS + ".json").delete();
		write(new File(server.data, "deletions.log"), System.currentTimeMillis() + ";" + HOURS + ";/docs/news/opening-hours.xml\n");

		syncFromRow();
		// The new title comes from the edited meta file, and the opening hours are gone locally.
		assertEquals("[Our new team, Welcome]", documentsShown(main).toString());
		assertTrue(local("docs/news/team.xml").contains("Dr. Maier"));
		assertTrue(AccountUtil.getAnchor() > anchor);
	}

	@Test
	public void documentsSavedOrMovedInTheAppReachTheServerWithTheNextSync() throws Exception {
		syncFromRow();
		// a new document saved in the app, and a synced one moved to another folder
		Metadata note = Reflection.newInstance(main, Metadata.class, String.class, "" + System.currentTimeMillis());
		note.path = "/docs/news";
		note.filename = "1_note.xml";
		note.setMetadataValue(Metadata.Item.PATH, "/docs/news/1_note.xml");
		note.setMetadataValue(Metadata.Item.TITLE, "Note");
		// saveSam stores the XML and its metadata locally; the settle lets the save finish before
		// the move.
		SystemInfo.saveSam(main, new ByteArrayInputStream("<sam title=\"Note\"/>".getBytes(StandardCharsets.UTF_8)), note, null);
		Launcher.settle();
		// A move action parsed from XML the way the configuration declares actions, with
		// /docs/read as target.
		XmlElement move = PropertyParser.readStream(new ByteArrayInputStream("<move path=\"/docs/read\"/>".getBytes(StandardCharsets.UTF_8)));
		Metadata welcome = null;
		for (Metadata row : documentRows(main)) {
			if ("welcome.xml".equals(row.filename)) welcome = row;
		}
		// The move runs on the Documents page with welcome.xml's row; true means it was accepted
		// locally.
		assertTrue(new Move(move).execute(pages().get(1), welcome));
		long anchor = AccountUtil.getAnchor();

		syncFromRow();
		// the new document is listed once, as the server's node, and the anchor moved on
		List<String> notes = new ArrayList<String>();
		for (Metadata row : documentRows(main)) {
			if ("1_note.xml".equals(row.filename)) notes.add(row.getMetadataValue(Metadata.Item.ID));
		}
		assertEquals(1, notes.size());
		// One row only, and its id differs from the app's timestamp id: the local note was
		// replaced by the server's node, not duplicated.
		assertNotEquals(note.getMetadataValue(Metadata.Item.ID), notes.get(0));
		assertTrue(AccountUtil.getAnchor() > anchor);
		assertEquals("<sam title=\"Note\"/>", read(new File(server.data, "files/docs/news/1_note.xml")));
		// The move reached the server: the file is in the new folder and gone from the old one.
		assertTrue(new File(server.data, "files/docs/read/welcome.xml").isFile());
		assertFalse(new File(server.data, "files/docs/news/welcome.xml").exists());
	}

	@Test
	public void aSyncedAppXmlReloadsTheConfiguration() throws Exception {
		new File(server.data, "files/layout").mkdirs();
		write(new File(server.data, "files/layout/app.xml"), read(new File("src/main/assets/app.xml")).replace("title=\"Documents\"", "title=\"News\""));
		write(new File(server.data, "meta/layout.json"), "{\"id\":\"layout\",\"path\":\"/layout/app.xml\",\"mimetype\":\"text/xml\"}");

		syncFromRow();
		// Both the parsed configuration and the page already on screen carry the new title, so the
		// sync reloaded the configuration and rebuilt the page.
		assertEquals("News", App.getInstance().getAppProperties().canvas.getChildren().get(1).getTitle());
		assertEquals("News", pages().get(1).getAbstractFrame().getTitle());
	}

	@Test
	public void deleteAllDirectoriesWipesDataTicketAndAnchor() throws Exception {
		syncFromRow();
		// The terms-and-conditions folder is created first; the check below shows
		// deleteAllDirectories leaves accepted terms in place.
		new File(SystemInfo.getTermsAndConditionsUrl()).mkdirs();
		SystemInfo.deleteAllDirectories(main);
		assertFalse(new File(SystemInfo.getRootUrl(), "docs").exists());
		assertTrue(SystemInfo.termsAndConditionsAccepted());
		assertNull(AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET));
		assertEquals(0, AccountUtil.getAnchor());
		// The logged-in flag, stored under LoginActivity's tag, is removed as well.
		assertFalse(main.getSharedPreferences(SystemInfo.SHARED_PREFERENCES, 0).contains(LoginActivity.getStaticTag()));
	}

	/** Taps the "Synchronise" row of the Start tab and waits until the sync finished. */
	private void syncFromRow() throws Exception {
		// The listener is registered before the tap so a quick finish is not missed.
		final boolean[] done = listen();
		ListView start = (ListView) pages().get(0).getView();
		for (int i = 0; i < start.getAdapter().getCount(); i++) {
			if (start.getAdapter().getItem(i) instanceof Sync) {
				// Clicks every Sync row of the Start tab, passing the position also as the row id.
				start.performItemClick(null, i, i);
			}
		}
		LoginTest.waitFor(() -> done[0]);
		// Settles once more so the views refresh after the sync ended.
		Launcher.settle();
	}

	/**
	 * Returns an array so the anonymous listener can set the flag that callers poll.
	 */
	static boolean[] listen() {
		final boolean[] done = { false };
		SyncListener.listener.add(new SyncListenerImpl() {
			@Override
			public void onSyncFinished() {
				// heard on the main thread, where a sync ends
				done[0] = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		return done;
	}

	private List<MasterFragment> pages() {
		// Page 0 is the Start tab and page 1 the Documents tab, as the tests use them.
		return ((ViewPagerFragment) main.getRootFragment()).getFragments();
	}

	/** The rows of the main screen's Documents tab (page 1, the folder /docs/news). */
	static List<Metadata> documentRows(MainFragmentActivity main) {
		// Every item of page 1 is cast to Metadata; any other item would throw.
		ListView list = (ListView) ((ViewPagerFragment) main.getRootFragment()).getFragments().get(1).getView();
		List<Metadata> rows = new ArrayList<Metadata>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((Metadata) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/** The titles the Documents tab shows, sorted. */
	static List<String> documentsShown(MainFragmentActivity main) {
		List<String> titles = new ArrayList<String>();
		for (Metadata row : documentRows(main)) {
			titles.add(row.getMetadataValue(Metadata.Item.TITLE));
		}
		// Sorted so comparisons do not depend on the list's order.
		Collections.sort(titles);
		return titles;
	}

	/**
	 * The path is relative to the app's local data root.
	 */
	static String local(String path) throws Exception {
		return read(new File(SystemInfo.getRootUrl(), path));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
