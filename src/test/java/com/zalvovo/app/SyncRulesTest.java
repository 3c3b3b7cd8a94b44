package com.zalvovo.app;

import android.os.Looper;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.sync.SyncTask2;
import com.zalvovo.app.utils.web.WebUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	/**
	 * A new server per test, each on its own free port with its own copy of the data folder, so
	 * server-side edits in one test never reach another.
	 */
	private ServerStandIn server;
	private MainFragmentActivity main;

	@Before
	public void openMainScreenLoggedIn() throws Exception {
		// The server must be running before mainScreenLoggedIn, which points the app's host
		// setting at its port.
		server = new ServerStandIn();
		main = SyncTest.mainScreenLoggedIn(server);
	}

	@After
	public void stopServer() {
		// Destroys the server process; each test starts its own.
		server.stop();
	}

	@Test
	public void deltaDeletionsApplyLocallyAndItsTimestampBecomesTheAnchor() throws Exception {
		// Two items in the same folder, so the test can show that only the one in the deleted list
		// is removed.
		storeLocally(SyncTest.TEAM, "team.xml");
		storeLocally(SyncTest.HOURS, "opening-hours.xml");

		// the name comes from the path; nothing is requested for a deleted item
		new SyncTask(main).onResponse(result("{\"timestamp\":\"1500\",\"new\":null,\"updated\":[],\"deleted\":[{\"id\":\""
				+ SyncTest.TEAM + "\",\"path\":\"/docs/news/team.xml\"}]}"));
		// HOURS also lives in /docs/news but is not in the deleted list, so it must survive.
		assertNull(StaticMetadataDB.select(main, SyncTest.TEAM));
		assertNotNull(StaticMetadataDB.select(main, SyncTest.HOURS));
		// The response's "timestamp" string, 1500, becomes the stored anchor.
		assertEquals(1500, AccountUtil.getAnchor());
	}

	@Test
	public void anItemThatFailsToSyncKeepsTheAnchor() throws Exception {
		// A known anchor beforehand, so an unchanged value after the sync proves it was kept.
		AccountUtil.putAnchor(1500);
		boolean[] done = SyncTest.listen();
		// The single new item is expected to fail, so its timestamp 9000 must not replace the
		// anchor 1500.
		new SyncTask(main).onResponse(result("{\"timestamp\":\"9000\",\"new\":[{\"id\":\"gone\",\"path\":\"/docs/news/gone.xml\"}]}"));
		// The flag from listen turns true only when onSyncFinished runs on the main looper, so
		// this waits for the item sync to end.
		LoginTest.waitFor(() -> done[0]);
		assertEquals(1500, AccountUtil.getAnchor());
	}

	@Test
	public void theLoginSyncEndsOnTheMainThread() throws Exception {
		boolean[] done = { false };
		SyncTask2.sync(main, new SyncListenerImpl() {
			@Override
			public void onSyncFinished() {
				// Records true only on the main looper; a call from another thread leaves the flag
				// false and the wait never sees true.
				done[0] = Looper.myLooper() == Looper.getMainLooper();
			}
		});
		LoginTest.waitFor(() -> done[0]);
	}

	@Test
	public void cleanDropsTheMetadataOfDeletedItemsOnly() throws Exception {
		Metadata old = new Metadata("old");
		old.path = "/docs/news";
		old.filename = "old.xml";
		old.setMetadataValue(Metadata.Item.TITLE, "Old");
		// Inserting, deleting and then cleaning frees the row that held the old item's metadata
		// values.
		StaticMetadataDB.insert(main, old);
		StaticMetadataDB.delete(main, old);
		StaticMetadataDB.clean(main);
		// the next item gets the freed row id, and none of the old item's metadata
		storeLocally("new", "new.xml");
		// A null TITLE shows clean removed the old item's values instead of leaving them to the
		// item that reuses the row.
		assertNull(StaticMetadataDB.select(main, "new").getMetadataValue(Metadata.Item.TITLE));
	}

	@Test
	public void anOutOfDateAppDoesNotSync() throws Exception {
		// Both the ticket request and the version check go to the server; with its data as copied
		// the app counts as up to date.
		assertTrue(WebUtil.isAppVersionUpToDate(main, WebUtil.getAlfTicket(main)));
		// Replacing the server's version.txt with 2 makes the same check return false.
		SyncTest.write(new File(server.data, "version.txt"), "2\n");
		assertFalse(WebUtil.isAppVersionUpToDate(main, WebUtil.getAlfTicket(main)));

		new SyncTask(main).start();
		// Settling the main looper three times lets work posted by the started sync run before the
		// checks.
		for (int i = 0; i < 3; i++) {
			Launcher.settle();
		}
		// No dialog, an anchor still 0 and no TEAM metadata show the sync stopped before fetching
		// anything.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, AccountUtil.getAnchor());
		assertNull(StaticMetadataDB.select(main, SyncTest.TEAM));
	}

	@Test
	public void aRefusedTicketIsDroppedAndWrongCredentialsGetNone() throws Exception {
		// A ticket the server does not know, stored as if saved earlier.
		AccountUtil.putCredential(AccountUtil.Credential.ALF_TICKET, "TICKET_stale");
		try {
			WebUtil.isAppVersionUpToDate(main, WebUtil.getAlfTicket(main));
			fail("a stale ticket must be refused");
		} catch (NoValidTicket expected) {
		}
		// The refusal also clears the stored ticket, so the next getAlfTicket asks the server
		// again with the stored demo/secret login and gets a different ticket.
		assertNull(AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET));
		assertNotEquals("TICKET_stale", WebUtil.getAlfTicket(main));

		// storeCredentials replaces the login; with a wrong password getAlfTicket throws
		// NoValidTicket rather than returning a ticket.
		AccountUtil.storeCredentials("demo", "wrong");
		try {
			WebUtil.getAlfTicket(main);
			fail("wrong credentials must get no ticket");
		} catch (NoValidTicket expected) {
		}
	}

	/**
	 * Inserts metadata in /docs/news with the given id and filename and checks it reads back, so
	 * later null results come from the code under test.
	 */
	private void storeLocally(String id, String name) {
		Metadata metadata = new Metadata(id);
		metadata.path = "/docs/news";
		metadata.filename = name;
		StaticMetadataDB.insert(main, metadata);
		assertNotNull(StaticMetadataDB.select(main, id));
	}

	/**
	 * Wraps a raw JSON body in a Result, the form SyncTask.onResponse takes.
	 */
	private static Result result(String body) {
		Result result = new Result();
		result.result = body;
		return result;
	}
}
