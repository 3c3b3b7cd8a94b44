/*
 * Checks the rules that frame actions follow, under Robolectric: when move and archive are offered
 * for a document, that a move relocates the file under the data root, how action lists are joined,
 * how an actions element turns into action objects with distinct ids, and how a list fragment
 * fills and answers the options menu. Actions and frames are built from XML strings through xml().
 * The menu tests call a ListFragment made by fragment() directly, with no activity started.
 */
package com.zalvovo.app;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;

import com.zalvovo.app.fragments.ListFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.actions.Archive;
import com.zalvovo.app.persistance.model.actions.MapListSwitchAction;
import com.zalvovo.app.persistance.model.actions.Move;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the action jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

	@Test
	public void moveAndArchiveAreOfferedOnlyForDocumentsNotYetThere() {
		// The move's target folder is /docs/read; the archive is built from no element at all.
		Move move = new Move(xml("<move path=\"/docs/read\"/>"));
		Archive archive = new Archive(null);
		Metadata document = new Metadata();
		// The document starts outside both target folders, so both actions apply, whether asked
		// about the document or about a frame inside it.
		document.path = "/docs/news";
		// A frame inside a document stands for that document.
		Frame part = new Frame(document);
		assertTrue(move.isValid(null, part));
		assertTrue(archive.isValid(null, document));

		// Once the document already sits in the move's target folder, or in the archive subfolder,
		// the matching action is no longer valid.
		document.path = "/docs/read";
		assertFalse(move.isValid(null, part));
		document.path = SystemInfo.getArchiveSubfolder();
		assertFalse(archive.isValid(null, part));
		// Without a document there is nothing to move or archive.
		assertFalse(move.isValid(null, new Frame((AbstractFrame) null)));
		assertFalse(archive.isValid(null, new Frame((AbstractFrame) null)));
	}

	@Test
	public void moveMovesADocumentWhosePathOnlyItsMetadataHolds() throws Exception {
		// Wiping first leaves no files from other tests under the root; the test wipes again at
		// its end.
		AppData.wipe();
		File file = new File(SystemInfo.getRootUrl(), "welcome.xml");
		Files.write(file.toPath(), "<sam/>".getBytes());
		// The metadata holds only a path relative to the root plus a file name, and the asserts
		// show the file leaving the root and landing as docs/read/welcome.xml.
		Metadata document = new Metadata(new JSONObject().put("path", "welcome.xml").put("cm:name", "welcome.xml"));
		assertTrue(new Move(xml("<move path=\"/docs/read\"/>")).execute(fragment(document), document));
		assertFalse(file.exists());
		assertTrue(new File(SystemInfo.getRootUrl(), "docs/read/welcome.xml").isFile());
		AppData.wipe();
	}

	@Test
	public void actionsKeepTheirOwnActionsAndParentActionsJoinUntitledOnes() {
		// The move carries its own nested archive action.
		Move move = new Move(xml("<move path=\"/a\"><actions><archive/></actions></move>"));
		assertEquals(1, move.getActions().size());
		Frame frame = new Frame(xml("<frame><actions><archive/></actions></frame>"), null);
		// The frame has one action of its own; the move, which has no title, joins its list and
		// brings it to two.
		frame.addParentAction(move);
		assertEquals(2, frame.getActions().size());
	}

	@Test
	public void actionsElementGivesOneActionPerKnownChildEachWithItsOwnId() {
		Frame frame = new Frame((AbstractFrame) null);
		// Five children, of which the unknown element yields nothing, so four actions come back in
		// document order, each with the given frame as parent.
		List<AbstractAction> actions = ActionFactory.createActions(xml("<actions><archive/><move path=\"/a\"/>"
				+ "<sam path=\"/a/b.xml\"/><unknown/><http url=\"http://www.example.com/\"/></actions>"), frame);

		List<String> classes = new ArrayList<String>();
		HashSet<Integer> ids = new HashSet<Integer>();
		for (AbstractAction action : actions) {
			classes.add(action.getClass().getSimpleName());
			ids.add(action.getActionId());
			assertSame(frame, action.getParent());
		}
		assertEquals("[Archive, Move, SamAction, Http]", classes.toString());
		// Four distinct ids, none of them -1, show that every action got an id of its own.
		assertEquals(4, ids.size());
		assertFalse(ids.contains(-1));
	}

	@Test
	public void optionsMenuGroupsActionsBySubMenuAndPutsBarItemsOnTheBar() {
		// A and C share the submenu More, B has none, and the switch action added next is flagged
		// for the bar.
		Frame frame = new Frame(xml("<frame><actions><http title=\"A\" subMenu=\"More\" url=\"http://a/\"/>"
				+ "<http title=\"B\" url=\"http://b/\"/><http title=\"C\" subMenu=\"More\" url=\"http://c/\"/></actions></frame>"), null);
		MapListSwitchAction list = new MapListSwitchAction("List", 1);
		list.setActionBarItem(true);
		frame.addActions(list);

		MenuBuilder menu = new MenuBuilder(App.getInstance());
		fragment(frame).onPrepareOptionsMenu(menu);
		// The More submenu takes the place of its first member A, ahead of B, and the bar item
		// List comes last, as it was added last.
		assertEquals("[More, B, List]", titles(menu).toString());
		assertEquals("[A, C]", titles(menu.getItem(0).getSubMenu()).toString());
		assertFalse(((MenuItemImpl) menu.getItem(1)).requiresActionButton());
		assertTrue(((MenuItemImpl) menu.getItem(2)).requiresActionButton());
	}

	@Test
	public void chosenMenuItemRunsTheActionWithItsId() {
		final List<String> ran = new ArrayList<String>();
		Frame frame = new Frame((AbstractFrame) null);
		for (final String name : new String[] { "first", "second" }) {
			frame.addActions(new AbstractAction() {
				@Override
				public boolean execute(MasterFragment fragment, AbstractFrame frameChild) {
					return ran.add(name);
				}
			});
		}
		// The id is read after both actions are added, then used for a menu item titled x; only
		// the second action runs, and its result is returned.
		int secondId = frame.getActions().get(1).getActionId();

		MenuBuilder menu = new MenuBuilder(App.getInstance());
		assertTrue(fragment(frame).onOptionsItemSelected(menu.add(0, secondId, 0, "x")));
		assertEquals("[second]", ran.toString());
	}

	private static MasterFragment fragment(AbstractFrame frame) {
		ListFragment fragment = new ListFragment();
		fragment.setAbstractFrame(frame);
		// The fragment is marked active before it is handed out, as the tests call its menu
		// methods directly.
		fragment.setActive(true);
		return fragment;
	}

	private static XmlElement xml(String text) {
		return PropertyParser.readStream(new ByteArrayInputStream(text.getBytes()));
	}

	private static List<String> titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		// Titles are read in menu order, so the string form of the list also checks their order.
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		return titles;
	}
}
