package com.zalvovo.app.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovo.app.App;

/**
 * A page to draw on with the finger. The pager never takes its drags.
 */
public class DrawingFragment extends MasterFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new DrawingView(getActivity());
	}

	/**
	 * CustomViewPager takes a long enough horizontal move before it reaches its DrawingFragment
	 * check, so the page says first that it is not swipeable.
	 */
	@Override
	public boolean isSwipeable() {
		return false;
	}

	/**
	 * Draws the path of the finger: every touch down starts a new stroke.
	 */
	private static class DrawingView extends View {

		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DrawingView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(App.densitised(3));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(event.getX(), event.getY());
				break;
			default:
				return true;
			}
			invalidate();
			return true;
		}
	}
}
