package com.zalvovo.app.fragments.login;

import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;
import com.zalvovo.app.exceptions.NoValidTicket;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask2;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

/**
 * Base of the login screens: stores the credentials, checks them by getting a ticket from the
 * server and then starts the first sync, which the login activity listens to.
 */
public abstract class AbstractLoginFragment extends MasterFragment {

	/**
	 * Logs in on a background thread. Without a ticket, or when the app is out of date, a toast
	 * says so and the screen stays; otherwise the login flag is saved and the sync starts.
	 * 
	 * @param username
	 *            the entered user name, null when the configuration gave it
	 * @param password
	 *            the entered password, null when the configuration gave it
	 */
	protected void login(String username, String password) {
		final MasterFragmentActivity activity = this.activity;
		if (activity == null) {
			return;
		}
		// Values the configuration gave are stored already.
		if (username != null && password != null) {
			AccountUtil.storeCredentials(username, password);
		} else if (username != null) {
			AccountUtil.putCredential(AccountUtil.Credential.USERNAME, username);
		} else if (password != null) {
			AccountUtil.putCredential(AccountUtil.Credential.PASSWORD, password);
		}
		// A ticket stored earlier must not pass for these credentials.
		AccountUtil.putCredential(AccountUtil.Credential.ALF_TICKET, null);

		new Thread(new Runnable() {
			@Override
			public void run() {
				String ticket;
				try {
					ticket = WebUtil.getAlfTicket(App.getInstance());
				} catch (NoValidTicket e) {
					CustomLog.w(TAG, e.getMessage());
					makeToast(App.getStringResource("msg_loginFailed"), Toast.LENGTH_LONG);
					return;
				}
				// As for every sync, an out-of-date app doesn't sync; any error in the check
				// counts as out of date.
				boolean upToDate = false;
				try {
					upToDate = WebUtil.isAppVersionUpToDate(App.getInstance(), ticket);
				} catch (Exception e) {
					CustomLog.e(TAG, e);
				}
				if (!upToDate) {
					makeToast(App.getStringResource("msg_appOutOfDate"), Toast.LENGTH_LONG);
					return;
				}
				LoginActivity.saveStatusFlagStatic(true);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startSync(activity);
					}
				});
			}
		}).start();
	}

	/**
	 * The login sync (SyncTask2) reports to the activity if it is a SyncListener; the login
	 * activity then closes itself.
	 */
	private void startSync(MasterFragmentActivity activity) {
		if (activity instanceof SyncListener) {
			SyncTask2.sync(activity, (SyncListener) activity);
		} else {
			SyncTask2.sync(activity);
		}
	}
}
