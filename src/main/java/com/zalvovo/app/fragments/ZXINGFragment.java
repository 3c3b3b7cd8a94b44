package com.zalvovo.app.fragments;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zalvovo.app.App;

/**
 * Barcode scanner: the camera preview's frames are decoded with ZXing, one at a time on a worker
 * thread, and the text of the last code found is shown over the preview.
 */
@SuppressWarnings("deprecation")
public class ZXINGFragment extends CameraFragment {

	private final MultiFormatReader reader = new MultiFormatReader();
	private TextView resultView;

	@Override
	protected View createView(SurfaceView preview) {
		FrameLayout layout = new FrameLayout(getActivity());
		layout.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		resultView = new TextView(getActivity());
		resultView.setTextColor(Color.WHITE);
		resultView.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
		resultView.setGravity(Gravity.CENTER);
		int padding = App.densitised(8);
		resultView.setPadding(padding, padding, padding, padding);
		resultView.setText(App.getStringResource("msg_scanBarcode"));
		layout.addView(resultView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return layout;
	}

	@Override
	public void onDestroyView() {
		resultView = null;
		super.onDestroyView();
	}

	@Override
	protected void onPreviewStarted() {
		requestFrame();
	}

	/**
	 * A tap takes no picture here.
	 */
	@Override
	protected void onPreviewTapped() {
	}

	/**
	 * Asks for the next preview frame, unless the preview has stopped.
	 */
	private void requestFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			final int width = size.width;
			final int height = size.height;
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String text = decode(data, width, height);
					final TextView view = resultView;
					if (view != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								if (text != null) view.setText(text);
								requestFrame();
							}
						});
					}
				}
			}).start();
		}
	};

	/**
	 * @param data
	 *            a preview frame in the default NV21 format, whose first width x height bytes
	 *            are the luminance
	 * @return the text of the code in the frame, or null when there is none
	 */
	private String decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		synchronized (reader) {
			try {
				Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				return result.getText();
			} catch (ReaderException e) {
				return null;
			} finally {
				reader.reset();
			}
		}
	}
}
