package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.widget.ImageView;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;

/**
 * An ImageView that shows a count badge at its top right corner while the count is positive.
 */
public class BadgeImageView extends ImageView {

	/** Badge diameter in dp. */
	private static final int DIAMETER = 20;

	private int badgeCount;
	private int color = ColorUtils.colorFrom("AF0031", 1.0f);
	private int colorGradient = ColorUtils.colorFrom("820024", 1.0f);

	public BadgeImageView(Context context) {
		super(context);
		// Row layouts place the title beside this view by its id.
		setId(App.generateViewId());
	}

	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (badgeCount > 0) {
			int diameter = App.densitised(DIAMETER);
			canvas.drawBitmap(createBadge(badgeCount, diameter, color, colorGradient, false),
					getWidth() - getPaddingRight() - diameter, getPaddingTop(), null);
		}
	}

	/**
	 * Draws a round badge with the count in white on a gradient from color (top) to
	 * colorGradient (bottom).
	 * 
	 * @param count
	 *            The number shown.
	 * @param diameter
	 *            The size of the badge in px.
	 * @param color
	 *            The top colour.
	 * @param colorGradient
	 *            The bottom colour.
	 * @param border
	 *            Whether a white ring surrounds the badge.
	 * @return A bitmap of diameter x diameter px.
	 */
	public static Bitmap createBadge(int count, int diameter, int color, int colorGradient, boolean border) {
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float radius = diameter / 2f;

		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setShader(new LinearGradient(0, 0, 0, diameter, color, colorGradient, Shader.TileMode.CLAMP));
		canvas.drawCircle(radius, radius, radius, circlePaint);

		if (border) {
			Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(diameter / 12f);
			canvas.drawCircle(radius, radius, radius - diameter / 24f, borderPaint);
		}

		String text = String.valueOf(count);
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Longer numbers get a smaller text, so they stay inside the circle.
		textPaint.setTextSize(diameter * (text.length() > 2 ? 0.4f : 0.6f));
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, radius, radius + bounds.height() / 2f, textPaint);
		return bitmap;
	}
}
