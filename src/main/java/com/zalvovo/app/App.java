package com.zalvovo.app;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.zalvovo.app.initialisation.AppProperties;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application. Everything reaches it statically through getInstance(), also from static
 * initialisers, so the instance is set before anything else runs. It holds the settings from
 * assets/settings.properties and the parsed app configuration (app.xml).
 */
public class App extends Application {

	private static final String TAG = App.class.getSimpleName();
	private static final String SETTINGS_FILE = "settings.properties";
	private static final String APP_XML = "app.xml";

	/** The build identities compared with the appName setting. */
	public enum AppName {
		EEAPP
	}

	/** The build families compared with the appFamily setting. */
	public enum AppFamily {
		PRAXIS
	}

	private static App instance;

	private static final Properties settings = new Properties();

	/**
	 * Generated ids start far above the small ids 1..n that map controls use, and below the
	 * resource ids (0x7f......).
	 */
	private static final AtomicInteger nextViewId = new AtomicInteger(0x00100000);

	private AppProperties appProperties;

	public App() {
		super();
		instance = this;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		loadSettings();
		loadAppProperties();
	}

	public static App getInstance() {
		return instance;
	}

	public AppProperties getAppProperties() {
		return appProperties;
	}

	/**
	 * @return The value of the setting, or null when it is not set.
	 */
	public static String getSetting(String key) {
		return settings.getProperty(key);
	}

	private void loadSettings() {
		InputStream in = null;
		try {
			in = getAssets().open(SETTINGS_FILE);
			settings.load(in);
		} catch (IOException e) {
			CustomLog.e(TAG, e);
		} finally {
			close(in);
		}
	}

	/**
	 * Reads the configuration: the app.xml a sync put into the layout folder, else the one in the
	 * assets. A file that does not parse keeps the configuration loaded before.
	 */
	public void loadAppProperties() {
		InputStream in = null;
		try {
			File file = new File(SystemInfo.getLayoutRootUrl(), APP_XML);
			in = file.isFile() ? new FileInputStream(file) : getAssets().open(APP_XML);
			XmlElement root = PropertyParser.readStream(in);
			if (root != null) {
				appProperties = new AppProperties(root);
			} else {
				CustomLog.e(TAG, "Can't parse " + APP_XML);
			}
		} catch (IOException e) {
			CustomLog.e(TAG, e);
		} finally {
			close(in);
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				CustomLog.e(TAG, e);
			}
		}
	}

	/**
	 * @return A new view id on every call.
	 */
	public static int generateViewId() {
		return nextViewId.getAndIncrement();
	}

	public static String getStringResource(int resId) {
		return instance.getString(resId);
	}

	/**
	 * Titles in the configuration are either string resource names or literal texts.
	 * 
	 * @return The string resource named key, else the key itself; null for null.
	 */
	public static String getStringResource(String key) {
		if (key == null)
			return null;
		int id = instance.getResources().getIdentifier(key, "string", instance.getPackageName());
		if (id == 0)
			return key;
		try {
			return instance.getString(id);
		} catch (Resources.NotFoundException e) {
			// getIdentifier takes a number as the id itself, e.g. a subtitle "42".
			return key;
		}
	}

	/**
	 * Sets the background of the view. A null drawable removes it.
	 */
	@SuppressWarnings("deprecation")
	public static void applyBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

	/**
	 * Sets a resource as background of the view. 0 removes it.
	 */
	public static void applyBackground(View view, int resId) {
		view.setBackgroundResource(resId);
	}

	public static boolean availableInAPI(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	/**
	 * @return dp converted to px, e.g. 80 dp at density 2 gives 160 px.
	 */
	public static int densitised(int dp) {
		return Math.round(dp * getDensity());
	}

	public static float getDensity() {
		return getDisplayMetrics().density;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return instance.getResources().getDisplayMetrics();
	}

	public static int getStatusBarHeight() {
		Resources resources = instance.getResources();
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static int getActionBarHeight() {
		TypedValue value = new TypedValue();
		if (instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, getDisplayMetrics());
		}
		return 0;
	}

	/**
	 * @return The drawable resource with that name if it is a bitmap, else null.
	 */
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getDrawableResource(String name) {
		if (name == null)
			return null;
		int id = instance.getResources().getIdentifier(name, "drawable", instance.getPackageName());
		if (id == 0)
			return null;
		try {
			Drawable drawable = instance.getResources().getDrawable(id);
			return drawable instanceof BitmapDrawable ? (BitmapDrawable) drawable : null;
		} catch (Resources.NotFoundException e) {
			// getIdentifier takes a number as the id itself.
			return null;
		}
	}

	/**
	 * @return The bitmap of the drawable resource with that name, or null.
	 */
	public static Bitmap getBitmapResource(String name) {
		BitmapDrawable drawable = getDrawableResource(name);
		return drawable != null ? drawable.getBitmap() : null;
	}

	/**
	 * Loads an image file (the path as given, else relative to the image folder), falling back to
	 * the drawable resource of that name. A larger image is scaled down to fit width and height,
	 * keeping its aspect ratio; 0 leaves that side free.
	 * 
	 * @return The bitmap or null when none can be loaded.
	 */
	public static Bitmap getBitmapResource(String path, int width, int height) {
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.isFile())
			file = new File(SystemInfo.getImageRootUrl(), path);
		Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		if (bitmap == null)
			bitmap = getBitmapResource(path);
		if (bitmap == null)
			return null;
		if (height > 0 && bitmap.getHeight() > height)
			bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, height);
		if (width > 0 && bitmap.getWidth() > width)
			bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, bitmap.getHeight() * width / bitmap.getWidth());
		return bitmap;
	}

	public static boolean isDebugging() {
		return Boolean.parseBoolean(getSetting("debug"));
	}

	/**
	 * @return True if the appName setting names this app.
	 */
	public static boolean isAppName(AppName appName) {
		return appName != null && appName.name().equalsIgnoreCase(getSetting("appName"));
	}

	/**
	 * @return True if the appFamily setting names this family.
	 */
	public static boolean isAppFamily(AppFamily appFamily) {
		return appFamily != null && appFamily.name().equalsIgnoreCase(getSetting("appFamily"));
	}
}
