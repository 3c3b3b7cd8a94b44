/*
 * Each test starts from an emptied data folder and a cleared content cache. Canvases are built
 * from inline XML through PropertyParser and CanvasFactory. Where stored documents are needed,
 * BrowseTest.store copies them from stubs/server/data into the metadata database and the data
 * folder. The assertions then call MasterFragment, Metadata, ContentProvider, Folder and
 * XmlFileReader directly instead of tapping through screens; one test launches the main screen
 * only to get a fragment to instantiate children under.
 */
package com.zalvovo.app;

import android.content.Context;

import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.ListSearchFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.CanvasFactory;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Phone;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.utils.XmlFileReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules browsing rests on: layout lookup, single-child skip, badge counts, folder listing, SAM parsing. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	/**
	 * The path is relative to the data root. It is used both as a sam canvas path and by write,
	 * which overwrites that same stored file.
	 */
	private static final String WELCOME = "/docs/news/welcome.xml";

	@Before
	public void clean() {
		// Both the data folder and the static content cache outlive a test, so both are reset;
		// otherwise a document parsed in an earlier test could come back from the cache.
		AppData.wipe();
		ContentProvider.clearContent();
	}

	@Test
	public void layoutNamesTheFragment() {
		// A known layout name maps to its constant, while an unknown name falls back to
		// LAYOUT_LIST.
		assertEquals(Layout.LAYOUT_GRID, Layout.getLayout("grid"));
		// html and http share WebViewFragment, so its name gives html
		assertEquals(Layout.LAYOUT_HTML, Layout.getLayout(Layout.LAYOUT_HTTP.getName()));
		assertEquals(Layout.LAYOUT_LIST, Layout.getLayout("unknown"));
		// The fragment class is chosen from the canvas layout attribute, here listSearch.
		assertTrue(MasterFragment.instantiate(App.getInstance(), canvas("<canvas layout='listSearch'/>")) instanceof ListSearchFragment);
	}

	@Test
	public void singleChildrenAndSingleSamFoldersAreSkipped() throws Exception {
		BrowseTest.store("welcome.xml");
		// The current tab's fragment is only needed as the parent that the children below are
		// instantiated under.
		MasterFragment page = ((ViewPagerFragment) BrowseTest.launch().getRootFragment()).getCurrentFragment();
		Canvas canvas = canvas("<canvas><canvas type='folder' path='/docs/news' showSingleSam='true'/>"
				+ "<frame title='Outer'><frame><frame title='Inner'><html>x</html></frame></frame></frame></canvas>");

		// With showSingleSam and a single stored document, the folder is replaced by that
		// document's parsed SamContent, so the title comes from the document.
		MasterFragment single = MasterFragment.instantiate(page, canvas.getChildren().get(0));
		assertTrue(single.getAbstractFrame() instanceof SamContent);
		assertEquals("Welcome", single.getTitle());
		// Outer, its untitled frame and Inner each have one child, so the chain is skipped down to
		// the Html, and the title taken is Inner's.
		MasterFragment inner = MasterFragment.instantiate(page, canvas.getChildren().get(1));
		assertTrue(inner.getAbstractFrame() instanceof Html);
		assertEquals("Inner", inner.getTitle());

		// Once team.xml is stored the folder holds two documents, so nothing is skipped and the
		// same frame comes back unchanged.
		BrowseTest.store("team.xml");
		AbstractFrame two = canvas("<canvas type='folder' path='/docs/news' showSingleSam='true'/>");
		assertSame(two, MasterFragment.instantiate(page, two).getAbstractFrame());
	}

	@Test
	public void badgeCountsComeFromUnread() throws Exception {
		Metadata metadata = new Metadata();
		// deleted modules ("d") don't count; every key of a module does, nested ones too
		metadata.setMetadataValue(Metadata.Item.BADGE_IDS, "{'a':{'status':'d','x':{}},'b':{'status':'n','y':{'z':{}}}}");
		// Module a is marked deleted, so all three counted keys come from module b.
		assertEquals(3, metadata.getBadgeCount());

		BrowseTest.store("welcome.xml");
		SamContent content = XmlFileReader.read(StaticMetadataDB.select(App.getInstance(), "/docs/news", "welcome.xml"));
		// frame id "news" counts the document's "id_news" entry; a frame without id its children
		assertEquals(2, content.getChildren().get(0).getBadgeCount());
		assertEquals(0, content.getChildren().get(1).getBadgeCount());
		assertEquals(2, content.getBadgeCount());
	}

	@Test
	public void cachedContentIsFoundByPathAndNameAndReportedOnce() throws Exception {
		BrowseTest.store("welcome.xml");
		Metadata metadata = StaticMetadataDB.select(App.getInstance(), "/docs/news", "welcome.xml");
		// The first lookup parses the document and caches it.
		SamContent content = ContentProvider.getContentImmediately(metadata);
		// the same document under another node id is the same document
		Metadata same = new Metadata("n9");
		same.path = metadata.path;
		same.filename = metadata.filename;
		// Getting the very same instance back shows the cache is keyed by path and filename, not
		// by node id.
		assertSame(content, ContentProvider.getContentImmediately(same));

		final List<SamContent> reported = new ArrayList<SamContent>();
		// A null context is passed. The callback runs later on the main looper, which is why
		// settle comes before counting reports.
		ContentProvider.parseMetadata(metadata, null, new ContentProvider.OnContentParsed() {
			@Override
			public void onContentParsed(SamContent parsed, Metadata item, Context activity) {
				reported.add(parsed);
			}
		});
		Launcher.settle();
		// A cached document is reported exactly once, and as the cached instance.
		assertEquals(1, reported.size());
		assertSame(content, reported.get(0));
	}

	@Test
	public void metadataJsonKeepsFalseAsABoolean() throws Exception {
		Metadata metadata = new Metadata(new JSONObject().put("sbd:read", "false"));
		// The string "false" read from JSON comes back out of toJson as a Boolean, not as text.
		assertEquals(Boolean.FALSE, metadata.toJson().get("sbd:read"));
	}

	@Test
	public void videoAndMediaAreBuiltInATurkishLocale() {
		Locale locale = Locale.getDefault();
		// The Turkish locale maps the letter i differently from English in case conversion, and
		// both tag names here contain an i.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals(2, canvas("<canvas><video url='http://a/v.mp4'/><media path='a.mp3'/></canvas>").getChildren().size());
		} finally {
			// The default locale is restored even when the assertion fails, so later tests run
			// under the usual locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void folderListsTheStoredDocumentsOfItsPaths() throws Exception {
		BrowseTest.store("welcome.xml", "team.xml");
		// The comma-separated paths are split and trimmed. Since /docs/none holds nothing, both
		// children come from /docs/news.
		Folder folder = (Folder) canvas("<canvas type='folder' path='/docs/none, /docs/news'/>");
		assertEquals("[/docs/none, /docs/news]", folder.paths.toString());
		assertEquals(2, folder.getChildren().size());

		// a deleted document is left out once the folder reads the store again
		StaticMetadataDB.delete(App.getInstance(), StaticMetadataDB.select(App.getInstance(), "/docs/news", "team.xml"));
		// Children are read when the folder is built, so the deletion only shows after
		// loadChildren reads the store again.
		folder.loadChildren();
		assertEquals(1, folder.getChildren().size());
		assertEquals("welcome.xml", ((Metadata) folder.getChildren().get(0)).filename);
	}

	@Test
	public void samFilesAreParsedIntoContent() throws Exception {
		BrowseTest.store("welcome.xml");
		Sam sam = (Sam) canvas("<canvas type='sam' path='" + WELCOME + "'/>");
		// A sam canvas whose file exists takes the layout of the parsed document and exposes it as
		// frameChild.
		assertEquals(Layout.LAYOUT_LIST, sam.getLayout());
		assertEquals("Welcome", sam.frameChild.getTitle());
		// A path to a file that does not exist gives LAYOUT_EMPTY, and a sam canvas with no path
		// gives no children.
		assertEquals(Layout.LAYOUT_EMPTY, canvas("<canvas type='sam' path='/docs/news/gone.xml'/>").getLayout());
		assertEquals(0, canvas("<canvas type='sam' title='Empty'/>").getChildren().size());

		Metadata metadata = StaticMetadataDB.select(App.getInstance(), "/docs/news", "welcome.xml");
		SamContent content = XmlFileReader.read(metadata);
		// The parsed content's parent is the Metadata it was read from.
		assertSame(metadata, content.parent);
		assertEquals(3, content.getChildren().size());
		assertTrue(content.getChildren().get(2) instanceof Phone);

		// The root sam element's content layout attribute sets the layout of the result.
		write("<sam title='G'><content layout='grid'><frame title='A'/></content></sam>");
		assertEquals(Layout.LAYOUT_GRID, XmlFileReader.read(metadata).getLayout());
		write("<frame title='A'/>");
		// A file whose root is not a sam element yields null, and so does a missing file.
		assertNull(XmlFileReader.read(metadata));
		new File(SystemInfo.getRootUrl() + WELCOME).delete();
		assertNull(XmlFileReader.read(metadata));
	}

	private static Canvas canvas(String xml) {
		// The XML is turned into bytes in the platform default charset.
		return CanvasFactory.createCanvas(PropertyParser.readStream(new ByteArrayInputStream(xml.getBytes())));
	}

	private static void write(String xml) throws Exception {
		// This overwrites the stored welcome.xml in place, so later reads of the same Metadata see
		// the new XML.
		Files.write(new File(SystemInfo.getRootUrl() + WELCOME).toPath(), xml.getBytes());
	}
}
