/*
 * Drives the login screen under Robolectric. Before each test, app data is wiped, the app is
 * pointed at a ServerStandIn and the main screen is started; it must launch LoginActivity, which
 * is then built from that same intent. Tests fill the two EditText fields and submit by button or
 * Enter key. They judge the outcome from stored credentials, toasts, the sync anchor and the
 * synced files. waitFor polls a condition between Launcher.settle rounds because login and sync
 * complete later, and the views and texts helpers walk the view tree depth-first so results come
 * out in layout order.
 */
package com.zalvovo.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.utils.web.CustomWebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Created and used anew for each test and stopped after it; its data directory is where tests
	 * read expected files and write version.txt.
	 */
	private ServerStandIn server;
	private MainFragmentActivity main;
	private LoginActivity login;

	@Before
	public void openLoginScreen() throws Exception {
		// Wiping first removes credentials left by an earlier test; with them the main screen
		// would start no login screen and the check of the next started activity would fail.
		AppData.wipe();
		server = new ServerStandIn();
		server.use();
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Lets the main screen finish its startup work before its next started activity is read.
		Launcher.settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		// With nobody logged in, the main screen must have started LoginActivity; the login
		// activity is then built from that very intent.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		Launcher.settle();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginScreenShowsTitleFieldsButtonAndConfiguredLinks() {
		// Visible TextViews in layout order, where an empty field contributes its hint, so the two
		// empty EditTexts appear as User name and Password.
		assertEquals("[Login, User name, Password, Log in, Forgot password?, Register]", texts(login.getRootFragment().getView()).toString());
	}

	@Test
	public void loginSyncsClosesTheScreenAndTheNextStartSkipsIt() throws Exception {
		// The first EditText is the user name and the second the password, matching the order the
		// screen lists them.
		List<EditText> fields = views(login.getRootFragment().getView(), EditText.class);
		fields.get(0).setText("demo");
		fields.get(1).setText("secret");
		views(login.getRootFragment().getView(), Button.class).get(0).performClick();
		// waitFor settles up to 30 rounds until the login screen finishes, which happens only
		// after login and sync are done.
		waitFor(() -> login.isFinishing());
		assertEquals("demo", AccountUtil.getCredential(AccountUtil.Credential.USERNAME));
		// Only the prefix is checked, since the rest of the ticket comes from the server.
		assertTrue(AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET).startsWith("TICKET_"));
		// Documents are read from the main activity that opened the login screen, so the sync must
		// have fed the screen behind it.
		assertEquals("[Opening hours, Our team, Welcome]", SyncTest.documentsShown(main).toString());
		// The icon stored by the sync must match, byte for byte, the file under the server's data
		// directory.
		assertArrayEquals(Files.readAllBytes(new File(server.data, "files/icons/sam.png").toPath()),
				Files.readAllBytes(new File(SystemInfo.getRootUrl(), "icons/sam.png").toPath()));
		// the sam canvas tab shows the document that the login sync stored
		BrowseTest.tabs(main.getRootFragment().getView()).get(2).performClick();
		Launcher.settle();
		View welcome = ((ViewPagerFragment) main.getRootFragment()).getCurrentFragment().getView();
		assertEquals("[News, Call us, Office]", BrowseTest.texts(welcome).toString());

		// A second main screen built after login starts nothing, because credentials are now
		// stored.
		MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void emptyOrWrongCredentialsOrAnOutdatedAppShowAMessageAndKeepTheScreen() throws Exception {
		List<EditText> fields = views(login.getRootFragment().getView(), EditText.class);
		fields.get(0).setText("demo");
		// Enter submits as the button does; with the password still empty the app refuses before
		// storing anything.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Launcher.settle();
		assertEquals(App.getStringResource("msg_missingCredentials"), ShadowToast.getTextOfLatestToast());
		assertNull(AccountUtil.getCredential(AccountUtil.Credential.USERNAME));

		fields.get(1).setText("wrong");
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The wrong password gets its failure toast only after the server answers, so the test
		// waits for it.
		waitFor(() -> App.getStringResource("msg_loginFailed").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET));

		// an out-of-date app logs in but doesn't sync
		SyncTest.write(new File(server.data, "version.txt"), "2\n");
		// The right password with version.txt at 2: login succeeds but the app counts as out of
		// date, so the sync anchor stays 0.
		fields.get(1).setText("secret");
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> App.getStringResource("msg_appOutOfDate").equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals(0, AccountUtil.getAnchor());
	}

	@Test
	public void pageLinkFillsTheUserName() {
		// Calls the link handler directly with a null WebView; the app's own URL scheme with
		// setLoginUser=demo puts demo into the user name field.
		new CustomWebViewClient(login.getRootFragment(), (protocol, url, query) -> { }).shouldOverrideUrlLoading(null, "zalvovo:?setLoginUser=demo");
		assertEquals("demo", views(login.getRootFragment().getView(), EditText.class).get(0).getText().toString());
	}

	/**
	 * Checks the condition at most 31 times with up to 30 settle rounds in between, then fails
	 * with timed out if it is still false; a condition that is already true settles nothing.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 30 && !condition.call(); i++) {
			Launcher.settle();
		}
		assertTrue("timed out", condition.call());
	}

	/**
	 * Only visible views count; an empty text falls back to the hint, and a null hint becomes the
	 * string null through String.valueOf.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : views(view, TextView.class)) {
			if (text.getVisibility() == View.VISIBLE) {
				texts.add(text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint()));
			}
		}
		return texts;
	}

	/**
	 * Pre-order walk: a view comes before its children and children in index order, so the list
	 * follows layout order.
	 */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
