package com.zalvovo.app.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the preview of the first camera; a tap on it takes a JPEG picture, saved under the image
 * root.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends MasterFragment implements SurfaceHolder.Callback {

	protected Camera camera;
	private boolean takingPicture = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView surfaceView = new SurfaceView(getActivity());
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreviewTapped();
			}
		});
		return createView(surfaceView);
	}

	/**
	 * @return the fragment's view around the preview; the preview itself here
	 */
	protected View createView(SurfaceView preview) {
		return preview;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = openCamera();
		if (camera == null) {
			makeToast(App.getStringResource("msg_noCamera"), Toast.LENGTH_LONG);
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			onPreviewStarted();
		} catch (IOException e) {
			CustomLog.e(TAG, e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		takingPicture = false;
	}

	/**
	 * Opens camera 0 and turns its preview upright for the current display rotation.
	 * 
	 * @return the camera, or null when there is none or it can't be opened (e.g. in use)
	 */
	private Camera openCamera() {
		if (Camera.getNumberOfCameras() == 0) {
			return null;
		}
		try {
			Camera camera = Camera.open(0);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			// Surface.ROTATION_0 … ROTATION_270 are 0 … 3.
			int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
			camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
			return camera;
		} catch (RuntimeException e) {
			CustomLog.e(TAG, e);
			return null;
		}
	}

	/**
	 * Called once the preview runs.
	 */
	protected void onPreviewStarted() {
	}

	/**
	 * Takes a picture; a tap while one is being taken is ignored.
	 */
	protected void onPreviewTapped() {
		if (camera == null || takingPicture) {
			return;
		}
		takingPicture = true;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				savePicture(data);
				// The preview stops for a picture and is started again.
				camera.startPreview();
				takingPicture = false;
			}
		});
	}

	/**
	 * Writes the JPEG to &lt;image root&gt;/IMG_&lt;millis&gt;.jpg.
	 */
	private void savePicture(byte[] data) {
		SystemInfo.createDirectory(SystemInfo.getImageRootUrl());
		File file = new File(SystemInfo.getImageRootUrl(), "IMG_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			CustomLog.i(TAG, "Picture saved: " + file.getAbsolutePath());
			makeToast(App.getStringResource("msg_pictureSaved"), Toast.LENGTH_SHORT);
		} catch (IOException e) {
			CustomLog.e(TAG, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					CustomLog.e(TAG, e);
				}
			}
		}
	}
}
