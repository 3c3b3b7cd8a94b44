/*
 * A tab radio button that paints its own icon, label and badge instead of the standard look. Icons
 * are set as source paths and loaded lazily in onDraw at the view's height. When a path yields no
 * bitmap, another bitmap is used; the result is recoloured and shrunk to two thirds of the height.
 * isChecked chooses the selected or plain set. Frame setters resolve the path, walking up
 * single-child parents that have none. A badge is drawn over the icon's top-right corner when the
 * count is positive.
 */
package com.zalvovo.app.views.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.RadioButton;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ViewHolder;
import com.zalvovo.app.views.ViewUtils;

public class CustomTabButton extends RadioButton {

	private static final String TAG = CustomTabButton.class.getSimpleName();
	
	private int labelColor = Color.WHITE;
	private int labelColorSelected = Color.BLACK;

	protected Paint paint;
	private Paint badgePaint;
	private int diameter = 14;
	private int edgeStrength;
	private int badgeCount;

	private int color;
	private int colorGradient;
	 
	private String iconSelectedSourcePath;
	private String iconSourcePath;
	private Bitmap iconSelected;
	private Bitmap icon;
	private Bitmap defaultIcon;
	/**
	 * Bitmap chosen in the last onDraw; drawBadge positions the badge against its size.
	 */
	public Bitmap currentIcon;
	private Drawable outerCircle;
	private Drawable innerCircle;
	private Rect outerCircleBounds;
	private Rect innerCircleBounds;
	private Rect textBounds;
	private Integer iconSelectedColor;
	private Integer iconColor;
	protected String label;
	private int backgroundSelected;

	public CustomTabButton(Context context) {
		super(context);
		setId(App.generateViewId());
		this.backgroundSelected = R.drawable.transparent;
		// Default badge colours, replaced by setColorGradient.
		this.color = ColorUtils.colorFrom("AF0031", 1.0f);
		this.colorGradient = ColorUtils.colorFrom("820024", 1.0f);
		paint = new Paint();
		badgePaint = new Paint(); 
	}

	public CustomTabButton(Context context, String iconSelectedString, String iconString,
			String label) {
		this(context, iconSelectedString, iconString, label, 0);
	}

	public CustomTabButton(Context context, String iconSelectedString, String iconString,
			String label, int ordinal) {
		this(context);
		this.setIconSelected(iconSelectedString);
		this.setIcon(iconString);
		this.label = label;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDraw(Canvas canvas) {

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		paint.setTextSize(getTextSize()*2/3);
		paint.setColor(isChecked() ? labelColorSelected : labelColor);
		paint.setTypeface(getTypeface());
		int width = getWidth();
		int height = getHeight();
		// The selected icon is loaded first because setIconBitmap falls back to it when the plain
		// icon path yields no bitmap. Width 0 is passed with the view height.
		if(iconSelected == null || iconSelected.isRecycled()){
			setIconSelectedBitmap(iconSelectedSourcePath, 0, height);
		}
		if(icon == null || icon.isRecycled()){
			setIconBitmap(iconSourcePath, 0, height);
		}
		// Icons taller than two thirds of the height are scaled down. E.g. height 90 gives a limit
		// of 60, so an 80 px icon becomes 60 px.
		if(icon.getHeight() > height*2/3){
			icon = BitmapUtils.getHeightResizedBitmap(icon, height*2/3);
		}
		if(iconSelected.getHeight() > height*2/3){
			iconSelected = BitmapUtils.getHeightResizedBitmap(iconSelected, height*2/3);
		}
		currentIcon = isChecked() ? iconSelected : icon;
		App.applyBackground(this, isChecked() ? backgroundSelected : 0);
		final int x = (width - currentIcon.getWidth()) / 2;
		// The icon is centred horizontally and placed a third of the way down the free space. E.g.
		// height 90 and icon 60 give y 10, leaving the bottom for the label drawn at height - 2.
		final int y = (height - currentIcon.getHeight()) / 3;
		drawIcon(canvas, x, y, width, height);
		drawLabel(canvas, x, y, width, height);
		if(badgeCount > 0)
			drawBadge(canvas, x, y, width, height);

	}

	private void drawIcon(Canvas canvas, int x, int y, int width, int height) {
		canvas.drawBitmap(currentIcon, x, y, null);
	}

	protected void drawLabel(Canvas canvas, int x, int y, int width, int height){
		final int centerX = width / 2;
		// A selected label colour of 0 falls back to white.
		paint.setColor(isChecked() ? labelColorSelected != 0 ? labelColorSelected : Color.WHITE : labelColor);
		
		if(label != null)
			canvas.drawText(ViewUtils.getLabel(label, width, paint), centerX, height -2, paint);
	}
	
	private void drawBadge(Canvas canvas, int x, int y, int width, int height) {
		// Circles, bounds and badge paint are built on the first badge draw and then kept, so the
		// width, height and icon size at that moment fix the badge position.
		if(outerCircle == null)
			outerCircle = ViewHolder.getBadge(
				(int) (diameter * App.getDensity()), Color.parseColor("#AF0031"));

		if(innerCircle == null){
			// With diameter 14 and density 2, the outer circle is 28 px, edgeStrength is (int) 2.8
			// = 2, and the inner circle is (14 - 2) * 2 = 24 px.
			edgeStrength = (int) (1.4f * App.getDensity());
			innerCircle = ViewHolder.getBadge(
					(int) ((diameter - edgeStrength) * App.getDensity()), Color.parseColor("#820024"));
		}
		
		if(outerCircleBounds == null 
				|| innerCircleBounds == null
				|| badgePaint == null){
			final int iconLeft = (width - currentIcon.getWidth()) / 2;
			// The outer circle overlaps the icon's right edge by two thirds of its own width and
			// shares the icon's top.
			final int outerCircleLeft = iconLeft + currentIcon.getWidth() - outerCircle.getIntrinsicWidth()*2/3;
			final int outerCircleTop = (height - currentIcon.getHeight()) / 3;
			this.outerCircleBounds = new Rect(outerCircleLeft, outerCircleTop, outerCircleLeft + outerCircle.getIntrinsicWidth(),  outerCircleTop + outerCircle.getIntrinsicHeight());
			outerCircle.setBounds(outerCircleBounds);
			final int innerCircleLeft = outerCircleLeft + (outerCircle.getIntrinsicWidth() / 2 - innerCircle.getIntrinsicWidth() / 2);
			final int innerCircleTop = outerCircleTop + (outerCircle.getIntrinsicHeight() / 2 - innerCircle.getIntrinsicHeight() / 2);
			this.innerCircleBounds = new Rect(innerCircleLeft, 
					innerCircleTop, 
					innerCircleLeft + innerCircle.getIntrinsicWidth(),  
					innerCircleTop + innerCircle.getIntrinsicHeight());
			innerCircle.setBounds(innerCircleBounds);
			
			badgePaint.setTextAlign(Paint.Align.CENTER);
			badgePaint.setAntiAlias(true);
			badgePaint.setColor(Color.WHITE);
			badgePaint.setTypeface(Typeface.DEFAULT_BOLD);
			badgePaint.setTextSize(10*App.getDensity());
			this.textBounds = new Rect();
			badgePaint.getTextBounds("e", 0, 1, textBounds);
		}
		
		// Only the outer circle's top-left is used here. The badge image itself comes from
		// BadgeImageView, built from the count, the outer diameter and the two colours.
		canvas.drawBitmap(BadgeImageView.createBadge(badgeCount, (int)(diameter * App.getDensity()), color, colorGradient, false)
				, outerCircleBounds.left, outerCircleBounds.top, null);
	}

	/**
	 * Zero or negative counts hide the badge; invalidate redraws with the new count.
	 */
	public void setBadgeCount(int badgeCount) {
		this.badgeCount = badgeCount;
		invalidate();
	}

	public int getBadgeCount() {
		return this.badgeCount;
	}

	/**
	 * The badge colours change on the next draw; no redraw is requested here.
	 */
	public void setColorGradient(String color, float colorAlpha,
			String colorGradient, float colorGradientAlpha) {
		this.color  = ColorUtils.colorFrom(color, colorAlpha);
		this.colorGradient = ColorUtils.colorFrom(colorGradient, colorGradientAlpha);
	}

	public void setTitle(String title) {
		this.label = title;
	}

	public void setIconSelectedAndColor(AbstractFrame frame){
		// The colour is set before the path so the bitmap loaded on the next draw is recoloured.
		// Only frames that are Canvas with isCanvas set carry a colour.
		if(frame instanceof com.zalvovo.app.initialisation.Canvas && ((com.zalvovo.app.initialisation.Canvas)frame).isCanvas) this.setIconSelectedColor(((com.zalvovo.app.initialisation.Canvas)frame).getIconSelectedColor());
		this.setIconSelected(frame);
	}
	
	private void setIconSelected(AbstractFrame frame) {
		if(frame == null){
			this.setIconSelected((String)null);
		} else if(frame.getIconSelected() == null && frame.isSingleChild()){
			this.setIconSelected(frame.parent);
		} else{
			this.setIconSelected(frame.getIconSelected());
		}
	}
	
	private void setIconSelectedBitmap(String iconSelectedSourcePath, int width, int height) {
		this.iconSelected = App.getBitmapResource(iconSelectedSourcePath, width, height);
		if(this.iconSelected == null){
			// The app icon is decoded once and kept in defaultIcon for later fallbacks.
			if(this.defaultIcon == null || this.defaultIcon.isRecycled()){
				this.defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
			}
			this.iconSelected = defaultIcon;
		}
		this.iconSelected = ColorUtils.replaceColor(this.iconSelected, iconSelectedColor);
	}
	
	private void setIconSelected(String iconSelected) {
		// The path is stored and the loaded bitmap dropped, so the next draw loads the new one.
		this.iconSelectedSourcePath = iconSelected;
		this.iconSelected = null;
	}
	
	public void setIconAndColor(AbstractFrame frame) {
		if(frame instanceof com.zalvovo.app.initialisation.Canvas && ((com.zalvovo.app.initialisation.Canvas)frame).isCanvas) this.setIconColor(((com.zalvovo.app.initialisation.Canvas)frame).getIconColor());
		this.setIcon(frame);
	}
	
	private void setIcon(AbstractFrame frame) {
		if(frame == null){
			this.setIcon((String)null);
		} else if(frame.getIcon() == null && frame.isSingleChild()){
			this.setIcon(frame.parent);
		} else{
			this.setIcon(frame.getIcon());
		}
	}
	
	private void setIconBitmap(String sourcePath, int width, int height) {
		this.icon = App.getBitmapResource(sourcePath, width, height);
		if(this.icon == null){
			// When its own path gives no bitmap, the plain icon reuses the selected bitmap, then
			// gets its own colour.
			this.icon = iconSelected;
		}
		this.icon = ColorUtils.replaceColor(this.icon, iconColor);
	}
	
	private void setIcon(String sourcePath) {
		this.iconSourcePath = sourcePath;
		this.icon = null;
	}

	/**
	 * Takes effect only when the bitmap is next loaded, which happens after a new path is set or
	 * the bitmap is recycled.
	 */
	public void setIconSelectedColor(Integer iconSelectedColor) {
		this.iconSelectedColor = iconSelectedColor;
	}

	public void setIconColor(Integer iconColor) {
		this.iconColor = iconColor;
	}

	/**
	 * Drops the bitmaps, drawables, paints, bounds, label and paths held by the button.
	 */
	public void destroy() {
		this.badgePaint = null;
		if(iconSelected != null)
			iconSelected = null;
		if(icon != null)
			icon = null;
		if(defaultIcon != null)
			defaultIcon = null;
		this.currentIcon = null;
		this.iconSelectedColor = null;
		this.iconSelectedSourcePath = null;
		this.iconSourcePath = null;
		this.innerCircle = null;
		this.innerCircleBounds = null;
		this.label = null;
		this.outerCircle = null;
		this.outerCircleBounds = null;
		this.paint = null;
		this.textBounds = null;
	}

	@Override
	public void setTextColor(int textColor) {
		super.setTextColor(textColor);
	}
	
	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}
	
	/**
	 * Neither label colour setter redraws; the new colour shows on the next draw.
	 */
	public void setLabelColorSelected(int labelColorSelected) {
		this.labelColorSelected = labelColorSelected;
	}
}
