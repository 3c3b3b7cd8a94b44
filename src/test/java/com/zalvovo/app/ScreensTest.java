/*
 * Opens each screen listed under the More tab and checks what it does: the camera preview and
 * saved JPEG, a QR code decoded from a preview frame built in the test, drawing on a pager page
 * without swiping, playing the intro video, and running a sync. The open helper starts the main
 * screen, clicks the tab button labelled More through reflection, and clicks the list entry with
 * the wanted title. createSurface fires the preview's surface callbacks and reads the fragment's
 * private camera. tearDown stops any server and wipes app data after each test.
 */
package com.zalvovo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.CameraFragment;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.SyncFragment;
import com.zalvovo.app.fragments.VideoFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.ZXINGFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.views.navigation.CustomTabButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the More tab: camera, barcode, draw, video and sync. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Resolved once when the class loads; label() turns a missing field into an AssertionError
	 * because a static initialiser can't throw checked exceptions.
	 */
	private static final Field LABEL = label();
	private MainFragmentActivity activity;
	/**
	 * Only the sync test sets it, so tearDown checks it for null.
	 */
	private ServerStandIn server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
		AppData.wipe(); // a layout/app.xml left behind would change other tests' configuration
	}

	@Test
	public void cameraShowsPreviewAndTapSavesJpeg() throws Exception {
		AppData.wipe();
		// Registers camera 0 with ShadowCamera so the screen has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraFragment screen = (CameraFragment) open("Camera");
		SurfaceView preview = find(screen.getView(), SurfaceView.class).get(0);
		Camera camera = createSurface(screen, preview);
		assertTrue(shadowOf(camera).isPreviewing());

		// A tap on the preview takes one picture: exactly one .jpg must be in the image root, and
		// the preview must be running again afterwards.
		preview.performClick();
		File[] pictures = new File(SystemInfo.getImageRootUrl()).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().endsWith(".jpg"));
		assertTrue(shadowOf(camera).isPreviewing());
	}

	@Test
	public void barcodeScreenShowsTextOfQrCodeInPreviewFrame() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ZXINGFragment screen = (ZXINGFragment) open("Barcode");
		Camera camera = createSurface(screen, find(screen.getView(), SurfaceView.class).get(0));
		// The QR code is drawn at the preview size, so its pixels map one to one onto the frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode("zalvovo:42", BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds a full-size luminance plane followed by quarter-size interleaved chroma,
		// width*height*3/2 bytes; 640x480 gives 460800, and the chroma bytes stay 0.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become luminance 0 and light ones 255; the cast stores 255 as byte
				// -1, whose unsigned value is 255.
				nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		// a preview frame as the camera gives it: NV21, the luminance first
		shadowOf(camera).invokePreviewCallback(nv21);
		TextView result = find(screen.getView(), TextView.class).get(0);
		// Waits up to 10 settle rounds for the decoded text to show.
		for (int i = 0; i < 10 && !"zalvovo:42".equals(result.getText().toString()); i++) {
			Launcher.settle();
		}
		assertEquals("zalvovo:42", result.getText().toString());
	}

	@Test
	public void drawingPageOfPagerDrawsFingerPathAndKeepsPage() throws Exception {
		// a draw canvas as a page of the pager, from a synced layout/app.xml
		AppData.wipe();
		File layout = new File(SystemInfo.getLayoutRootUrl());
		layout.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(layout, "app.xml"));
		// Draw comes first and Empty second, so the drawing page is current and a leftward swipe
		// would move the pager to page 1.
		out.write(("<app><canvas layout=\"tabs\" title=\"Home\"><canvas layout=\"draw\" title=\"Draw\"/>"
				+ "<canvas layout=\"empty\" title=\"Empty\"/></canvas></app>").getBytes("UTF-8"));
		out.close();
		App.getInstance().loadAppProperties();
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Launcher.settle();
		ViewPagerFragment tabs = (ViewPagerFragment) activity.getRootFragment();
		assertTrue(tabs.getCurrentFragment() instanceof DrawingFragment);

		View page = tabs.getCurrentFragment().getView();
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// a fast drag to the left, which would swipe to the next page
		long down = SystemClock.uptimeMillis();
		float y = at[1] + page.getHeight() / 2f;
		// x positions as fractions of the page width, from 90% down to 30% in 10 ms steps at
		// mid-height; with the up event at 50 ms this is a fast leftward fling.
		float[] xs = { 0.9f, 0.7f, 0.5f, 0.3f };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, at[0] + xs[i] * page.getWidth(), y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + 0.3f * page.getWidth(), y, 0));
		Launcher.settle();

		// Staying on page 0 means the drawing page kept the gesture; the path crosses x 50% at
		// mid-height, so the centre pixel must be black.
		assertEquals(0, tabs.getViewPager().getCurrentItem());
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(bitmap));
		assertEquals(Color.BLACK, bitmap.getPixel(page.getWidth() / 2, page.getHeight() / 2));
	}

	@Test
	public void videoScreenPlaysFileUnderVideoRoot() throws Exception {
		VideoFragment screen = (VideoFragment) open("Video");
		VideoView video = find(screen.getView(), VideoView.class).get(0);
		// The path is the video root plus /intro.mp4.
		assertEquals(SystemInfo.getVideoRootUrl() + "/intro.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
	}

	@Test
	public void syncScreenButtonRunsSyncAndShowsItsState() throws Exception {
		AppData.wipe();
		server = new ServerStandIn();
		server.use();
		AccountUtil.storeCredentials("demo", "secret");
		SyncFragment screen = (SyncFragment) open("Sync");
		final TextView status = find(screen.getView(), TextView.class).get(0);
		// an out-of-date app starts no sync, so the screen doesn't say one runs
		File version = new File(server.data, "version.txt");
		SyncTest.write(version, "2\n");
		find(screen.getView(), Button.class).get(0).performClick();
		Launcher.settle();
		// The status text stays empty because no sync started.
		assertEquals("", status.getText().toString());
		SyncTest.write(version, "1\n");

		find(screen.getView(), Button.class).get(0).performClick();
		// A one-element array lets the anonymous listener hand the status it sees back to the
		// test, since captured locals must be effectively final.
		final String[] shown = { null };
		// Added after the click, the listener still receives onSyncStarted, which the test waits
		// for; at that moment the status must already say the sync is in progress.
		SyncListener.listener.add(new SyncListenerImpl() {
			@Override
			public void onSyncStarted() {
				shown[0] = status.getText().toString();
			}
		});
		LoginTest.waitFor(() -> shown[0] != null);
		assertEquals(App.getStringResource("msg_syncInProgress"), shown[0]);
		// Up to 30 settle rounds for the finished message, after which a synced news document must
		// exist.
		for (int i = 0; i < 30 && !App.getStringResource("msg_syncFinished").equals(status.getText().toString()); i++) {
			Launcher.settle();
		}
		assertEquals(App.getStringResource("msg_syncFinished"), status.getText().toString());
		assertTrue(new File(SystemInfo.getRootUrl(), "docs/news/welcome.xml").isFile());
	}

	/** Starts the main screen, picks the More tab and clicks the entry with the title. */
	private MasterFragment open(String title) throws Exception {
		// Each call builds a new main activity and stores it in the field, which the drawing test
		// also sets.
		activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		Launcher.settle();
		ViewPagerFragment tabs = (ViewPagerFragment) activity.getRootFragment();
		for (CustomTabButton tab : find(tabs.getView(), CustomTabButton.class)) {
			// Every tab button whose reflected label is More gets clicked.
			if ("More".equals(LABEL.get(tab))) tab.performClick();
		}
		Launcher.settle();
		ListView list = find(tabs.getCurrentFragment().getView(), ListView.class).get(0);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Only AbstractFrame items are matched by title; performItemClick is given a row view
			// freshly built by the adapter for position i.
			if (item instanceof AbstractFrame && title.equals(((AbstractFrame) item).getTitle())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			}
		}
		Launcher.settle();
		// The opened screen is the activity's current fragment once the click has settled.
		return activity.getCurrentFragment();
	}

	private static Field label() {
		try {
			Field label = CustomTabButton.class.getDeclaredField("label");
			label.setAccessible(true);
			return label;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** The system creates the preview's surface: the screen opens the camera then. */
	private static Camera createSurface(CameraFragment screen, SurfaceView preview) throws Exception {
		// Each callback registered on the preview's holder gets surfaceCreated in turn; the camera
		// the screen then opened is read from its private camera field.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		Field camera = CameraFragment.class.getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(screen);
	}

	/**
	 * The same pre-order walk as LoginTest.views, but for any type, interfaces included.
	 */
	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
