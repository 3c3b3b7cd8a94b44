/*
 * Shows the login screen: create() builds a FrameLayout container with a generated id, sets up
 * window features and the action bar, and adds the root login fragment configured with the login
 * frame from the app properties. The Enter key forwards to the root fragment's onDone. As a
 * SyncListener, the activity ends itself when a sync finishes: finishLogin finishes, cleans up the
 * root fragment after a delay and resets the main activity's initial fragment. A boolean status
 * flag is kept in the shared preferences under this class's tag.
 */
package com.zalvovo.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.login.AbstractLoginFragment;
import com.zalvovo.app.fragments.login.LoginFragment;
import com.zalvovo.app.initialisation.Login;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.ReplaceFragment;

public class LoginActivity extends MasterFragmentActivity implements SyncListener {

	// container
	private final int containerId = App.generateViewId();

	public static final String LOGIN_FLAG = "loginFlag";

	private static final String TAG = LoginActivity.class.getSimpleName();
	private static Http impressum = new Http("http://www.learnhub.example/praxisapp/app/impressum");
	private static Http datenschutz;

	static {
		// Runs once at class load, so App must already serve string resources by then.
		impressum.setTitle(App.getStringResource(R.string.lbl_legalInfo));
		datenschutz = new Http("http://www.learnhub.example/praxisapp/app/datenschutz");
		datenschutz.setTitle(App.getStringResource(R.string.lbl_dataProtectionRegulations));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		create(savedInstanceState);
	}

	@SuppressLint("NewApi")
	protected void create(Bundle savedInstanceState) {

		ViewGroup container = new FrameLayout(getApplicationContext());
		container.setId(containerId);

		Login login = App.getInstance().getAppProperties().login;

		// Window features must be requested before setContentView, which is why these calls come
		// first; featureProgressEnabled records whether progress was granted.
		if (supportRequestWindowFeature(Window.FEATURE_PROGRESS)) {
			featureProgressEnabled = true;
		}
		if (supportRequestWindowFeature(Window.FEATURE_ACTION_BAR)
				&& supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
			// The action bar is set up only when both the action bar and its overlay feature are
			// granted.
			setupActionBar(login.getTitle());
		}

		setContentView(container);

		Window window = getWindow();
		View v = window.getDecorView();
		int resId = getResources().getIdentifier("action_bar_container", "id", "android");
		v.findViewById(resId);
		System.out.println();

		if (window.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
			// move the content below the overlaid action bar (and status bar, if it takes space)
			int contentTopMargin = getActionBarHeight() + (isStatusBarTakingSpace() ? getStatusBarHeight() : 0);
			// The container's layout params exist only after setContentView, so this block has to
			// follow it.
			ViewGroup.MarginLayoutParams layoutParamsContent = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
			layoutParamsContent.topMargin = contentTopMargin;
		}

		AbstractLoginFragment fragment = (AbstractLoginFragment) getRootFragment();
		// When no root fragment exists, one is instantiated from whatever class
		// Reflection.getExtendedClass returns for LoginFragment.
		if (fragment == null) {
			fragment = (LoginFragment) MasterFragment.instantiate(getApplicationContext(),
					Reflection.getExtendedClass(getApplicationContext(), LoginFragment.class).getName());
		}

		// Overwrites the login frame's title with the string resource before the fragment receives
		// the frame.
		login.title = App.getStringResource(R.string.lbl_login_title);
		fragment.setAbstractFrame(login);
		fragment.setActive(true);
		fragment.setRootFragment(true);
		// commitAllowingStateLoss does not throw when the activity state is already saved, at the
		// cost that the transaction may be lost on restore.
		getSupportFragmentManager().beginTransaction()
				.add(container.getId(), fragment, fragment.getFragmentTag())
				.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		ReplaceFragment.back(this);
		// Captured right after going back; the 500 ms delay then reads that fragment's frame
		// title.
		final MasterFragment fragment = getCurrentFragment();
		// Change the title of the actionbar to the current fragment's title after going back

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				String title = fragment.getAbstractFrame().getTitle();
				setActionBarTitle(title);
			}
		}, 500);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		// Only the key-down of Enter is consumed; its key-up and every other key go to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
				((LoginFragment) getRootFragment()).onDone();
				handled = true;
				break;
			default:
				handled = super.dispatchKeyEvent(event);
			}
		}
		else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
	}

	private void finishLogin() {
		// finish runs before cleanUp, which removes the root fragment 800 ms later.
		finish();
		cleanUp();
		// The main screen underneath was built before the sync stored the documents that its
		// canvases (e.g. a sam canvas) look up when the configuration is read.
		MainFragmentActivity.resetInitialFragment();
	}

	public static String getStaticTag() {
		return TAG;
	}

	public static void saveStatusFlagStatic(boolean status) {
		SharedPreferences settings = App.getInstance().getSharedPreferences(SystemInfo.SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored under this class's tag; SystemInfo.deleteAllDirectories removes it, since that
		// reset keeps only the splash screen's tag.
		editor.putBoolean(TAG, status);
		editor.commit();
	}

	@Override
	public View getContainerView() {
		return findViewById(containerId);
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
		// runOnUiThread runs finishLogin on the UI thread whichever thread reports the end of the
		// sync.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finishLogin();
			}
		});
	}

	@Override
	public void onItemReceived(SyncTask.Item item) {
	}

	@Override
	public void returnToHomeScreen() {
		ReplaceFragment.returnToHome(this);
	}

	public void setLoginUsername(String username) {
		Fragment fragment = getRootFragment();
		// When the root fragment is not a LoginFragment, the name is ignored.
		if (fragment instanceof LoginFragment) {
			((LoginFragment) fragment).setUsername(username);
		}
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		MasterFragment rootFragment = getRootFragment();
		// The root fragment is removed 800 ms later, and only when one exists.
		if (rootFragment != null) rootFragment.removeDelayed(800L);
	}
}
