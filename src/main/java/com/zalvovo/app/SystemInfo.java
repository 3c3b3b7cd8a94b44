/*
 * Builds and, on demand, creates the app's storage paths: a root cached from the data directory
 * plus the package name, with fixed subfolders for media, archive, account, languages and terms.
 * The account, language and archive-more getters create their folder or file before returning the
 * path, so callers get an existing path when creation succeeds. deleteAllDirectories wipes the
 * root's contents and stored preferences but keeps the terms folder, which is how terms acceptance
 * survives a reset. saveSam records metadata, then writes a stream below the root only after a
 * canonical-path check. Log and bitmap exports go to external storage instead.
 */
package com.zalvovo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.listener.Listener;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.Map;

public class SystemInfo {

	private static final String TAG = SystemInfo.class.getSimpleName();
	/**
	 * Joined to the data directory in getRootUrl, e.g. data directory "/data" and package "p" give
	 * the root "/data/data/p".
	 */
	private static final String ROOT_DIRECTORY = "/data/" + App.getInstance().getPackageName();
	private static final String ACCOUNT_SUBFOLDER = "/account";
	private static final String TERMS_AND_CONDITIONS_SUBFOLDER = "/termsAndConditions";
	private static final String LANGUAGES_SUBFOLDER = "/languages";
	private static final String IMAGE_SUBFOLDER = "/image";
	private static final String AUDIO_SUBFOLDER = "/audio";
	private static final String VIDEO_SUBFOLDER = "/video";
	private static final String LAYOUT_SUBFOLDER = "/layout";
	private static final String HTML_SUBFOLDER = "/html";
	private static final String ARCHIVE_SUBFOLDER = "/archive";
	private static final String ARCHIVE_MORE = "/more";
	private static final String CSS_SUBFOLDER = "/style";
	private static final String JS_SUBFOLDER = "/script";
	public static final String SHARED_PREFERENCES = "sharedPreferences";

	/**
	 * Filled lazily by getRootUrl; getRoot returns null until getRootUrl has run once.
	 */
	private static String root = null;

	public static String getRoot() {
		return root;
	}

	public static String getArchiveMore() {
		// mkdir creates one level only, so the "/more" folder appears only when the archive folder
		// already exists.
		if (!new File(getArchiveUrl() + ARCHIVE_MORE).exists()) {
			new File(getArchiveUrl() + ARCHIVE_MORE).mkdir();
		}
		return getArchiveUrl() + ARCHIVE_MORE;

	}

	public static String getArchiveSubfolder() {
		return ARCHIVE_SUBFOLDER;
	}

	public static String getPhoneVendor() {
		return "Generic";
	}

	public static String getCssFolderName() {
		return CSS_SUBFOLDER;
	}

	public static String getJsFolderName() {
		return JS_SUBFOLDER;
	}

	public static String getHtmlFolderName() {
		return HTML_SUBFOLDER;
	}

	public static String getImageFolderName() {
		return IMAGE_SUBFOLDER;
	}

	public static String getAudioFolderName() {
		return AUDIO_SUBFOLDER;
	}

	public static String getVideoFolderName() {
		return VIDEO_SUBFOLDER;
	}

	public static String getLayoutFolderName() {
		return LAYOUT_SUBFOLDER;
	}

	public static String getImageRootUrl() {
		return getRootUrl().concat(IMAGE_SUBFOLDER);
	}

	public static String getAudioRootUrl() {
		return getRootUrl().concat(AUDIO_SUBFOLDER);
	}

	public static String getVideoRootUrl() {
		return getRootUrl().concat(VIDEO_SUBFOLDER);
	}

	public static String getLayoutRootUrl() {
		return getRootUrl().concat(LAYOUT_SUBFOLDER);
	}

	/**
	 * The first call computes and caches the path; later calls return the cached string without
	 * looking at the data directory again.
	 */
	public static String getRootUrl() {
		if (root == null) {
			File file = Environment.getDataDirectory();
			root = file.getAbsolutePath() + ROOT_DIRECTORY;
		}
		return root;
	}

	public static String getArchiveUrl() {
		return getRootUrl().concat(ARCHIVE_SUBFOLDER);
	}

	public static String getTermsAndConditionsUrl() {
		return getRootUrl().concat(TERMS_AND_CONDITIONS_SUBFOLDER);
	}

	public static boolean termsAndConditionsAccepted() {
		// Acceptance is just the existence of this path; deleteFile skips it as a directory, so a
		// full reset keeps it.
		return new File(getRootUrl().concat(TERMS_AND_CONDITIONS_SUBFOLDER)).exists();
	}

	/**
	 * Returns the root folder of the account-directory
	 * 
	 * @return The root folder as an absolute path-string of the account-directory
	 */
	public static String getAccountRootUrl() {
		File accountDir = new File(getRootUrl().concat(ACCOUNT_SUBFOLDER));
		if (!accountDir.exists()) {
			accountDir.mkdir();
		}
		return accountDir.getAbsolutePath();
	}

	public static String getAccountUrl() {
		File accountFile = new File(getAccountRootUrl() + "/account.bin");
		// Creates an empty account.bin when missing; a failed creation is only logged and the path
		// is still returned.
		if (!accountFile.exists()) {
			try {
				accountFile.createNewFile();
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return accountFile.getAbsolutePath();
	}

	public static String getLanguageRootUrl() {
		File languagesDir = new File(getRootUrl().concat(LANGUAGES_SUBFOLDER));
		if (!languagesDir.exists()) {
			languagesDir.mkdir();
		}
		return languagesDir.getAbsolutePath();
	}

	public static File getLanguageUrl(String locale) {
		// Nothing is created here; e.g. locale "de" gives ".../languages/de/strings.xml", while
		// getLanguageRootUrl creates the languages folder itself.
		return new File(getLanguageRootUrl() + "/" + locale + "/strings.xml");
	}

	public static File[] getSubDirectories(String directory) {

		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};

		// listFiles returns null when the path is missing or not a directory; that case yields an
		// empty array so callers can always iterate.
		return new File(directory).listFiles(fileFilter) == null ? new File[0] : new File(directory).listFiles(fileFilter);
	}

	public static String makePathFull(String directory) {
		// Prepends "/data" plus the package folder, which equals getRootUrl only when the data
		// directory is "/data"; e.g. "/image" gives "/data/data/p/image".
		return "/data" + ROOT_DIRECTORY + directory;
	}

	public static String makePathRelative(String directory) {
		// replaceFirst treats the prefix as a regular expression; e.g. "/data/data/p/image" gives
		// "/image", and a null input returns the prefix itself rather than null.
		String stringToRemove = "/data" + ROOT_DIRECTORY;
		if (directory != null) {
			stringToRemove = directory.replaceFirst(stringToRemove, "");
		}
		return stringToRemove;
	}

	public static boolean createDirectory(String directory) {
		if (directory != null && !"".equals(directory)) {
			File file = new File(directory);

			// An existing file stands for its parent folder, so passing a file path ensures the
			// folder that contains it.
			if (file.isFile()) {
				file = new File(file.getParent());
			}

			// True when the folder already exists or mkdirs created it with any missing parents;
			// null or empty input gives false.
			return (file.isDirectory() && file.exists()) || file.mkdirs();
		}
		return false;
	}

	public static void deleteAllDirectories(Context context) {
		File rootPath = new File(getRootUrl());
		// Each top-level entry under the root is deleted recursively; the root folder itself
		// stays.
		File[] dirs = rootPath.listFiles();
		for (File dir : dirs) {
			deleteFile(dir.getAbsolutePath());
		}
		// Removes every shared-preferences key except the splash screen's tag, then clears the
		// stored ticket and resets the anchor to 0.
		deleteSharedPreferences(context, SystemInfo.SHARED_PREFERENCES);
		AccountUtil.putCredential(AccountUtil.Credential.ALF_TICKET, null);
		AccountUtil.putAnchor(0);

		if (context != null) {
			context.getSharedPreferences("preferencesNotificationIds", Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	private static void deleteSharedPreferences(Context context, String name) {
		if (context != null) {
			// delete all sharedPreferences
			Map<String, ?> prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
			for (String pref : prefs.keySet()) {
				// keep the pref stored under the splash screen's tag
				if (!SplashScreen.getStaticTag().equals(pref)) {
					context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(pref).commit();
				}
			}
		}
	}

	private static boolean deleteFile(String sFilePath) {
		File oFile = new File(sFilePath);

		// Children are deleted first because File.delete fails on a non-empty directory.
		if (oFile.isDirectory()) {
			// The terms folder and everything in it are kept, which preserves
			// termsAndConditionsAccepted across a reset.
			if (oFile.getAbsolutePath().equals(getRootUrl() + TERMS_AND_CONDITIONS_SUBFOLDER)) {
				return false;
			}
			File[] aFiles = oFile.listFiles();
			for (File oFileCur : aFiles)
				if (deleteFile(oFileCur.getAbsolutePath())) {
					CustomLog.i(TAG, "File " + oFileCur.getAbsolutePath() + " deleted.");
				}
		}

		// Returns whether this entry was removed; a child that could not be deleted makes its
		// parent directory's delete fail as well.
		return oFile.delete();
	}

	public static String getLogFileOnSdcardUrl() {

		// Folder and log file on external storage are created on demand; a failed creation is
		// printed and the path is still returned.
		File logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/applogs");
		if (!logDir.exists()) {
			logDir.mkdir();
		}
		File logFile = new File(logDir + "/app.log");

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return logFile.getAbsolutePath();
	}

	public static void copyImage(String filename, Resources resources, int id) {
		try (FileOutputStream out = new FileOutputStream(getImageRootUrl() + "/" + filename)) {
			Bitmap image = BitmapFactory.decodeResource(resources, id);

			// PNG is lossless, so the quality value 90 does not change the output; decode or write
			// failures are only printed.
			image.compress(Bitmap.CompressFormat.PNG, 90, out);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// records the metadata and stores the stream's content at the metadata's path
	// and filename, the filename should include the extension if applicable
	public static void saveSam(Context context, InputStream iStream, Metadata metadata) {
		// The timestamp is set and the metadata row inserted before the path check, so both happen
		// even when the file is then rejected.
		metadata.modified = new Date(System.currentTimeMillis());

		StaticMetadataDB.insert(context, metadata);

		try {
			// The canonical-path check rejects names such as "../x" that would resolve outside the
			// root, before anything is created.
			if (!isInsideRoot(new File(getRootUrl(), metadata.path + metadata.filename))) {
				Log.e(TAG, "Error saving SAM file " + metadata.filename + ": path outside of root directory");
				return;
			}
			File file = FileUtils.createFile(metadata.path + metadata.filename);
			// The whole stream is read, however it arrives.
			byte[] bytes = FileUtils.getBytes(iStream);
			FileUtils.saveFileAsync(file, bytes);
		}
		catch (IOException e) {
			Log.e(TAG, "Error saving SAM file " + metadata.filename, e);
		}
	}

	public static void saveSam(Context context, InputStream iStream, Metadata metadata, Listener<Boolean> listener) {
		metadata.modified = new Date(System.currentTimeMillis());

		StaticMetadataDB.insert(context, metadata);

		File file = FileUtils.newFile(SystemInfo.getRootUrl(), metadata.path, metadata.filename);
		// A rejected path returns without calling the listener.
		if (!isInsideRoot(file)) {
			Log.e(TAG, "Error saving SAM file " + metadata.filename + ": path outside of root directory");
			return;
		}
		byte[] bytes = FileUtils.getBytes(iStream);
		FileUtils.saveFileAsync(file, bytes, listener);
	}

	private static boolean isInsideRoot(File file) {
		// Canonical paths resolve ".." segments and symbolic links; a null file or an IOException
		// counts as outside.
		if (file == null) {
			return false;
		}
		try {
			// The trailing separator keeps siblings out: with root "/r/app", "/r/app2/x" does not
			// start with "/r/app/", and neither does the root itself.
			String base = new File(getRootUrl()).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			return false;
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, String filename) {
		boolean saved = false;

		// Written outside the app's root on external storage; mkdir creates only this one folder.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/learnhub/";

		// Callers pass the name without extension.
		filename += ".png";

		if (!new File(path).exists()) {
			new File(path).mkdir();
		}

		try (FileOutputStream fos = new FileOutputStream(new File(path + filename))) {
			// Returns compress's result; quality 0 has no effect on PNG, and an IOException leaves
			// the result false.
			saved = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}
}
