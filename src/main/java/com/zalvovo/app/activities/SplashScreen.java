package com.zalvovo.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: it starts the main screen and finishes.
 */
public class SplashScreen extends Activity {

	private static final String TAG = SplashScreen.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainFragmentActivity.class));
		finish();
	}

	/**
	 * The key of this activity's entry in the shared preferences.
	 */
	public static String getStaticTag() {
		return TAG;
	}
}
