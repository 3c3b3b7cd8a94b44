package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvovo.app.App;

/**
 * Holds the views of a list row, stored as the row's tag, and builds simple row views.
 */
public class ViewHolder {

	public ImageView icon;
	public TextView topLine;
	public ImageView arrow;
	public LinearLayout listViewItem_textFrame;
	public TextView textView;
	public View layout;

	public ViewHolder() {
	}

	/**
	 * @return The holder stored as the row's tag.
	 */
	public static ViewHolder getView(View convertView) {
		return (ViewHolder) convertView.getTag();
	}

	/**
	 * @param textColor
	 *            The text colour, or null for the default.
	 * @param textSize
	 *            The text size in sp, or null for the default.
	 * @return A TextView laid out with the params.
	 */
	public static View createTextView(Context context, ViewGroup.LayoutParams params, Integer textColor, Float textSize) {
		TextView textView = new TextView(context);
		textView.setLayoutParams(params);
		if (textColor != null)
			textView.setTextColor(textColor);
		if (textSize != null)
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return textView;
	}

	/**
	 * Builds a row of an icon (tag "badgeImageView"), a text (tag "textView") and the arrow (tag
	 * "arrowImageView"). The arrow is hidden until the caller shows it.
	 */
	public static View createView(Context context, AbsListView.LayoutParams params, Bitmap arrow) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = App.densitised(5);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(params);

		BadgeImageView badgeImageView = new BadgeImageView(context);
		badgeImageView.setTag("badgeImageView");
		badgeImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		badgeImageView.setAdjustViewBounds(true);
		int iconSize = App.densitised(48);
		layout.addView(badgeImageView, new LinearLayout.LayoutParams(iconSize, iconSize));

		TextView textView = new TextView(context);
		textView.setTag("textView");
		textView.setPadding(padding * 2, 0, padding, 0);
		layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		ImageView arrowImageView = new ImageView(context);
		arrowImageView.setTag("arrowImageView");
		arrowImageView.setImageBitmap(arrow);
		arrowImageView.setVisibility(View.INVISIBLE);
		layout.addView(arrowImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}

	/**
	 * @return A filled circle of the diameter in px and the colour.
	 */
	public static Drawable getBadge(int diameter, int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setIntrinsicWidth(diameter);
		circle.setIntrinsicHeight(diameter);
		circle.getPaint().setColor(color);
		return circle;
	}
}
