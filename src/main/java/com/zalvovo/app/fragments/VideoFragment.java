package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Video;

/**
 * Plays the video of its Video frame (a file under the video root, or a url) with the usual
 * play/pause controls.
 */
public class VideoFragment extends MasterFragment {

	private VideoView videoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		Video video = getVideo();
		String source = video != null ? video.getVideoUrl() : null;
		if (source != null) {
			videoView = new VideoView(getActivity());
			videoView.setMediaController(new MediaController(getActivity()));
			videoView.setVideoPath(source);
			layout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			videoView.start();
		}
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView != null) videoView.pause();
	}

	@Override
	public void onDestroyView() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		super.onDestroyView();
	}

	/**
	 * @return the frame if it is a Video, else its first Video child, else null
	 */
	private Video getVideo() {
		AbstractFrame frame = getAbstractFrame();
		if (frame instanceof Video) {
			return (Video) frame;
		}
		if (frame instanceof Frame) {
			for (AbstractFrame child : ((Frame) frame).getChildren()) {
				if (child instanceof Video) return (Video) child;
			}
		}
		return null;
	}
}
