/*
 * Tests the rules behind app links from a web page opened on the Documents tab: link values arrive
 * URL-decoded, documents made from a template get the next free number prefix in /docs/news, and
 * paths leading out of the data root are refused. setUp wipes the data and the static content
 * cache, writes the template templates/note.xml under the data root, and opens the page through
 * WebLinksTest.start and pageOnDocuments. Each link is then handed to the page's WebViewClient
 * with WebLinksTest.follow, and saved polls for the file a save produces, as saving ends on later
 * looper rounds.
 */
package com.zalvovo.app;

import android.webkit.WebView;

import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules the app links of web pages rest on: decoding, the number prefix, the data root. */
@RunWith(RobolectricTestRunner.class)
public class WebLinkRulesTest {

	private MainFragmentActivity activity;
	private WebView page;

	@Before
	public void setUp() throws Exception {
		AppData.wipe();
		ContentProvider.clearContent(); // a static cache: a new process starts without one
		// The template the sam: links below name, written before the activity starts.
		write("templates/note.xml");
		LoginActivity.saveStatusFlagStatic(true);
		activity = WebLinksTest.start();
		page = WebLinksTest.pageOnDocuments(activity);
	}

	/**
	 * Writes the same template content at any path resolved against the data root, so "../outside"
	 * lands beside the root, not in it.
	 */
	private static File write(String path) throws Exception {
		File file = new File(SystemInfo.getRootUrl(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "<sam title=\"Note\"><content layout=\"list\"/></sam>".getBytes("UTF-8"));
		return file;
	}

	private static File saved(String name) {
		File file = new File(SystemInfo.getRootUrl(), "docs/news/" + name);
		// Up to ten settle rounds; the file is returned whether or not it appeared, so callers
		// assert exists.
		for (int i = 0; i < 10 && !file.exists(); i++) WebLinksTest.settle();
		return file;
	}

	@Test
	public void linksArriveUrlDecoded() {
		assertTrue(WebLinksTest.follow(page, "sam:/templates/note.xml?sbd:title=Good%20morning"));
		assertTrue(saved("1_note.xml").exists());
		// Looked up by folder and filename; the check on this same object after the json link
		// relies on that link updating it in place.
		Metadata note = ContentProvider.getMetadata(App.getInstance(), "/docs/news", "1_note.xml");
		assertEquals("Good morning", note.getMetadataValue(Metadata.Item.TITLE));
		// a percent sign in a value, as the page encodes it
		assertTrue(WebLinksTest.follow(page, "sam:/templates/note.xml?sbd:title=100%25"));
		assertTrue(saved("2_note.xml").exists());
		// the json form, with its quotes encoded as the WebView hands them on
		assertTrue(WebLinksTest.follow(page, "metadata:?json=%7B%22path%22:%22/docs/news%22,%22cm:name%22:%221_note.xml%22,"
				+ "%22sbd:title%22:%22Tea%20%26%20cake%22%7D"));
		// %20 and %26 decode to a space and an ampersand in the json value.
		assertEquals("Tea & cake", note.getMetadataValue(Metadata.Item.TITLE));
	}

	@Test
	public void newDocumentsGetTheNextFreeNumberPrefix() {
		assertTrue(WebLinksTest.follow(page, "sam:/templates/note.xml"));
		assertTrue(saved("1_note.xml").exists());
		assertTrue(WebLinksTest.follow(page, "sam:/templates/note.xml"));
		assertTrue(saved("2_note.xml").exists());
		// The first save took prefix 1 and the second 2; the filename query matches both names
		// containing note.xml.
		assertEquals(2, StaticMetadataDB.selectItemsContainingFilename(App.getInstance(), "note.xml", true).size());
	}

	@Test
	public void pathsOutsideTheDataRootAreRefused() throws Exception {
		File outside = write("../outside/note.xml");
		try {
			assertFalse(WebLinksTest.follow(page, "sam:/../outside/note.xml"));
			// The percent-encoded .. must be refused just like the plain one.
			assertFalse(WebLinksTest.follow(page, "sam:/%2E%2E/outside/note.xml"));
			// Lets any posted save run before checking that nothing was saved.
			WebLinksTest.settle();
			assertFalse(new File(SystemInfo.getRootUrl(), "docs/news/1_note.xml").exists());
			assertEquals(0, StaticMetadataDB.selectItemsContainingFilename(App.getInstance(), "note.xml", true).size());
		} finally {
			// The file beside the data root is removed even when an assertion fails.
			outside.delete();
		}
	}
}
