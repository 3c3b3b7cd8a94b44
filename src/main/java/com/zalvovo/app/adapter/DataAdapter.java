/*
 * Turns a mixed list of model objects into ListView rows. getView asks getItemViewType to map each
 * object's runtime class to a numeric view type, then dispatches on that type to a create method
 * that builds or refills the row. Afterwards the optional Item supplies a background if the row
 * has none, and every row returned gets minHeight as its minimum height. The Item is chosen in the
 * constructors, either directly or from the root canvas of a MainFragmentActivity, and it also
 * drives fonts, arrow colors, icon width and row height. Icons named by a location string are
 * loaded asynchronously and kept in an LruCache sized to an eighth of the heap, which destroy
 * empties along with the adapter's items and references.
 */
package com.zalvovo.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Camera;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Directory;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.initialisation.Sam;
import com.zalvovo.app.initialisation.Sync;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Html;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.persistance.model.elements.Map;
import com.zalvovo.app.persistance.model.elements.Media;
import com.zalvovo.app.persistance.model.elements.Subtitle;
import com.zalvovo.app.persistance.model.elements.Web;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.AsyncBitmapTask;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.utils.StringUtils;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.CustomWebView;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ItalicTextView;
import com.zalvovo.app.views.ViewHolder;

import java.io.File;
import java.util.List;

/**
 * This is a general Adapter for the ListViews. You can put in every item type
 * you want to. The Items are passed into a ListView. The ListView gets the
 * height of each item by calling measure(). If you have own items, you can
 * extend this adapter
 * 
 */

@SuppressLint("NewApi")
public class DataAdapter extends ArrayAdapter<Object>
{

	/**
	 * Log tag passed to CustomLog when the map row layout fails to inflate.
	 */
	private final static String TAG = DataAdapter.class.getSimpleName();

	/**
	 * Default minimum row height of 80 dp in pixels. The item constructors replace it with the
	 * item's height when that height is positive, getView applies it to every row it returns, and
	 * createFolder also uses it as the folder row's initial fixed height.
	 */
	protected int minHeight = App.densitised(80);

	/**
	 * Gap in pixels (3 dp) between the badge icon and the text; the metadata row uses it as the
	 * badge margin and subtracts it from the width requested for the badge icon.
	 */
	private int marginBetweenBadgeAndContent = App.densitised(3);

	/**
	 * Arrow size in dp, not pixels: createArrow multiplies it by the display density, so 10
	 * becomes 20 px at density 2.
	 */
	private int arrowHeight = 10;

	/**
	 * Arrow color for the canvas and file rows; metadata and frame rows pick their arrow through
	 * setArrow instead.
	 */
	private int arrowColor = Color.BLACK;

	/**
	 * Styling source for rows: background, title and subtitle fonts, arrow, icon width and height.
	 * It may stay null, in which case each styling step is skipped or falls back to fixed values.
	 */
	public Item item;

	/**
	 * Used to inflate layouts and construct every row view; destroy sets it to null, so rows must
	 * not be built after destroy.
	 */
	private Context context;

	/**
	 * Icon cache keyed by the icon location string that setIcon receives; it is created once per
	 * adapter and dropped in destroy, after which the cache helpers do nothing.
	 */
	private LruCache<String, BitmapDrawable> bitmapDrawableCache;

	/**
	 * Set only by the MasterFragment constructors; with the Context constructors it stays null, so
	 * createMapView shows a text row instead of a map and setArrow skips the root canvas lookup.
	 */
	protected MasterFragment fragment;

	/**
	 * Base constructor that every other constructor ends in; it sets up the context and the icon
	 * cache but no item, so rows keep the default height and fixed styling.
	 */
	public DataAdapter(Context context, int textViewResourceId)
	{
		// Passes 0 as the layout resource; every row is built by the create methods through the
		// overridden getView, so ArrayAdapter's own row inflation is not used.
		super(context, 0, textViewResourceId);
		this.context = context;
		// The cast binds to maxMemory before the division, so this is the heap limit in kilobytes;
		// for a 64 MB heap that is 65536.
		int maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024;
		// An eighth of the heap, 8192 KB in the 64 MB example, becomes the cache capacity, in the
		// same kilobyte units that sizeOf returns on newer API levels.
		int cacheSize = maxMemory / 8;

		bitmapDrawableCache = new LruCache<String, BitmapDrawable>(cacheSize)
		{
			// The LruCache evicts least recently used entries until the summed sizes fit the
			// capacity, so each entry's cost must be expressed in the capacity's units.
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmapDrawable)
			{
				// On API levels with getByteCount the cost is the bitmap's full size in kilobytes:
				// a 100 by 100 ARGB_8888 bitmap is 40000 bytes, so 39 KB. On older levels the row
				// byte count, 400 bytes for that bitmap, is used instead.
				return App.availableInAPI(Build.VERSION_CODES.HONEYCOMB_MR2) ? bitmapDrawable.getBitmap().getByteCount() / 1024 : bitmapDrawable.getBitmap().getRowBytes();
			}
		};
	}

	/**
	 * Uses no explicit item and no default item, so this.item stays null and minHeight keeps 80
	 * dp.
	 */
	public DataAdapter(MasterFragment fragment, int textViewResourceId)
	{
		this(fragment, textViewResourceId, false);
	}

	public DataAdapter(MasterFragment fragment, int textViewResourceId, boolean useDefaultItem)
	{
		this(fragment, textViewResourceId, null, useDefaultItem);
	}

	public DataAdapter(MasterFragment fragment, int textViewResourceId, Item item)
	{
		this(fragment, textViewResourceId, item, false);
	}

	/**
	 * Full fragment constructor: picks the styling item and derives the minimum row height from
	 * it.
	 */
	public DataAdapter(MasterFragment fragment, int textViewResourceId, Item item, boolean useDefaultItem)
	{
		// Delegates through the fragment's context, so fragment must not be null here.
		this(fragment.context, textViewResourceId);
		this.fragment = fragment;
		// The root canvas item is taken only when the default is requested and no item was given;
		// an explicit item always wins, and with useDefaultItem false a null item leaves the
		// adapter unstyled.
		if (useDefaultItem && item == null)
		{
			if (fragment.activity instanceof MainFragmentActivity)
			{
				// Only a MainFragmentActivity has a root canvas here; for other activities, or
				// when the root canvas is null, item stays null.
				Canvas canvas = ((MainFragmentActivity) fragment.activity).getRootCanvas();
				if (canvas != null)
					this.item = canvas.item;
			}
		}
		else
		{
			this.item = item;
		}
		// Heights of zero or below are ignored, so an item with height 0 keeps the 80 dp default.
		if (this.item != null)
		{
			int minHeight = this.item.getHeight();
			if (minHeight > 0)
			{
				this.minHeight = minHeight;
			}
		}
	}

	/**
	 * Behaves like the two-argument constructor: folder and textPaint change no field.
	 */
	public DataAdapter(Context context, int textViewResourceId, Folder folder, Paint textPaint)
	{
		this(context, textViewResourceId);
	}

	/**
	 * ListView calls this to pick the recycled row pool for a position, so the value must be one
	 * of the getView switch cases below getViewTypeCount, or ITEM_VIEW_TYPE_IGNORE.
	 */
	@Override
	public int getItemViewType(int position)
	{
		return getItemViewType(getItem(position));
	}

	/**
	 * Maps an object's runtime class to a view type. The checks run top to bottom, so an object
	 * matching several branches gets the type of the first one.
	 */
	public int getItemViewType(Object object)
	{
		// Canvas is tested before the later Sam and Frame branches, so a Canvas that is also a Sam
		// gets 4 and one that is a Map gets 14 here, while other canvases get 0.
		if (object instanceof Canvas)
		{
			if (object instanceof Sam)
				return 4;
			else if (object instanceof Map)
				return 14;
			else
				return 0;
		}
		else if (object instanceof Folder)
		{
			return 1;
		}
		else if (object instanceof Metadata)
		{
			return 2;
		}
		else if (object instanceof File)
		{
			return 3;
		}
		else if (object instanceof Sam)
		{
			return 4;
		}
		else if (object instanceof Camera)
		{
			// ListView does not recycle these rows; getView sends them to its default branch.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		else if (object instanceof Sync)
		{
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		else if (object instanceof Placemark)
		{
			return 8;
		}
		else if (object instanceof Web)
		{
			return 13;
		}
		else if (object instanceof AbstractAction)
		{
			// AbstractAction is tested before Frame; an action that is also a Frame still gets the
			// frame type 11, and other actions get 15.
			return object instanceof Frame ? 11 : 15;
		}
		else if (object instanceof Directory)
		{
			return 16;
		}
		else if (object instanceof Frame)
		{
			return 11;
		}
		// Unmatched classes end here, and getView renders them through its default branch as a
		// text naming the class.
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	/**
	 * ListView reserves this many recycling pools; the highest type returned above is 16, so every
	 * type fits below 20.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 20;
	}

	/**
	 * Adds all given items to the adapter.
	 * 
	 * @param items
	 *            The items to add.
	 */
	public void addItemList(List<?> items)
	{
		// Each add goes through ArrayAdapter.add, which notifies observers per element while
		// notify-on-change is enabled; a null list throws.
		for (Object object : items)
			add(object);
	}

	/**
	 * Framework entry point: resolves the type and the object for the position and hands them,
	 * with the recycled view, to the four-argument getView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getView(getItemViewType(position), convertView, parent, getItem(position));
	}

	/**
	 * Builds a standalone row for any object outside a ListView: no recycled view and no parent
	 * are passed.
	 */
	public View getView(Object object)
	{
		return getView(getItemViewType(object), null, null, object);
	}

	/**
	 * Central dispatcher. Cases 5, 6, 7 and 10 have no counterpart in getItemViewType, so they are
	 * reached only when a caller passes the type directly.
	 */
	public View getView(int type, View convertView, ViewGroup parent, Object object)
	{
		// A fresh holder per call; the creators that recycle a row replace it with the holder
		// stored in the recycled view.
		ViewHolder viewHolder = new ViewHolder();
		View view = null;

		// One parameter object shared with the creators that take params; createMapView overwrites
		// its height with the map height before using it.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		switch (type)
		{
		case 0:
			view = createCanvasView((Canvas) object, convertView, params);
			break;
		case 1:
			view = createFolder((Folder) object, convertView, viewHolder, parent);
			break;
		case 2:
			view = createMetadataView((Metadata) object, convertView, viewHolder, parent, params);
			break;
		case 3:
			view = createFileView((File) object, convertView, viewHolder, parent);
			break;
		case 4:
			view = createSamView((Sam) object, convertView, viewHolder, parent, params);
			break;
		case 5:
			view = createImageItem((Media) object);
			break;
		case 6:
			view = createAudioItem((Media) object);
			break;
		case 7:
			view = createVideoItem((Media) object);
			break;
		case 8:
			view = createPlacemarkItem((Placemark) object, convertView, viewHolder, parent);
			break;
		case 11:
			view = createFrameView((Frame) object, convertView, params);
			break;
		case 14:
			view = createMapView((Map) object, convertView, params);
			break;
		case 10:
			view = createStringItem((String) object, convertView);
			break;
		case 13:
			view = createWebView((Web) object, convertView);
			break;
		case 15:
			view = createActionView((AbstractAction) object, convertView, params);
			break;
		case 16:
			view = createDirectoryView((Directory) object, convertView, viewHolder, parent);
			break;
		// Types without a case, ITEM_VIEW_TYPE_IGNORE included, produce a plain text row naming
		// the object's class.
		default:
			view = new TextView(context);
			((TextView) view).setText("Type not implemented: " + object.getClass());
			break;
		}
		// Runs after the creator, so a background the creator already set, such as a frame's own
		// background, takes precedence over the item background.
		if (item != null && view.getBackground() == null)
			item.applyBackground(view);

		// Applied to every row returned here, whatever its type.
		view.setMinimumHeight(minHeight);

		return view;
	}

	/**
	 * Applies the background and the font properties of the item to the views
	 * of the given ViewHolder.
	 * 
	 * @param viewHolder
	 *            The ViewHolder whose views are styled.
	 */
	private void setItemProperties(ViewHolder viewHolder)
	{
		// Styles a holder-based row from item: the layout background, the title font, and the
		// subtitle fonts for the text frame's children after the first; without a holder or an
		// item nothing changes.
		if (viewHolder != null && item != null)
		{
			if (viewHolder.layout != null)
				item.applyBackground(viewHolder.layout);
			if (viewHolder.topLine != null)
			{
				viewHolder.topLine.setTextColor(item.getTitleFontColor());
				viewHolder.topLine.setTypeface(null, item.getTitleFontStyle());
				viewHolder.topLine.setTextSize(item.getTitleFontSize().floatValue());
			}
			// Child 0 of the text frame is the title, so subtitle styling starts at index 1; every
			// later child must be a TextView or the cast fails.
			if (viewHolder.listViewItem_textFrame != null && viewHolder.listViewItem_textFrame.getChildCount() > 1)
			{
				for (int i = 1; i < viewHolder.listViewItem_textFrame.getChildCount(); i++)
				{
					((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTextColor(item.getSubtitleFontColor());
					((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTypeface(null, item.getSubtitleFontStyle());
					((TextView) viewHolder.listViewItem_textFrame.getChildAt(i)).setTextSize(item.getSubtitleFontSize().floatValue());
				}
			}
		}
	}

	/**
	 * This is only for a Canvas object. If you have own views, use
	 * {@link #createSamView}
	 */
	private View createCanvas(Canvas canvas, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		// The listview_line row is inflated only for a new row; a recycled row reuses the holder
		// read back from it.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_line, parent, false);

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.listViewItem_image);
			viewHolder.topLine = (TextView) convertView.findViewById(R.id.listViewItem_textTop);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = ViewHolder.getView(convertView);
		}

		// The arrow is shown unconditionally here, drawn in the adapter's arrowColor at
		// arrowHeight.
		viewHolder.arrow.setImageBitmap(createArrow(arrowColor, arrowHeight));
		viewHolder.arrow.setVisibility(View.VISIBLE);

		return convertView;
	}

	/**
	 * Creates a folder item.
	 * 
	 * @param folder
	 *            The actual folder.
	 * @param convertView
	 *            The View to re- use.
	 * @param viewHolder
	 *            The ViewHolder to re- use.
	 * @return The filled convertView.
	 */
	protected View createFolder(Folder folder, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		// A recycled row is kept only for the folder it was built for.
		if (convertView == null || convertView.getTag() != folder)
		{

			// Each folder row is a RelativeLayout built in code: badge on the left, arrow on the
			// right and a text column between them.
			convertView = new RelativeLayout(context);
			convertView.setTag(folder);
			// The row first gets a fixed height of minHeight; a folder item later replaces it with
			// the item's height.
			LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, minHeight);

			convertView.setLayoutParams(params);

			BadgeImageView badgeImageView = new BadgeImageView(context);

			RelativeLayout.LayoutParams paramsBadgeImageView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			paramsBadgeImageView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			badgeImageView.setLayoutParams(paramsBadgeImageView);

			((RelativeLayout) convertView).addView(badgeImageView);

			ImageView arrow = new ImageView(context);
			arrow.setId(App.generateViewId());
			arrow.setImageBitmap(createArrow(Color.BLACK, 15));

			RelativeLayout.LayoutParams paramsArrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			paramsArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			arrow.setLayoutParams(paramsArrow);

			((RelativeLayout) convertView).addView(arrow, paramsArrow);

			LinearLayout textFrame = new LinearLayout(context);
			textFrame.setId(App.generateViewId());

			RelativeLayout.LayoutParams paramsTextFrame = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// The text column is bounded by the badge on one side and the arrow on the other,
			// which is why the arrow gets a generated id before the rules refer to it.
			paramsTextFrame.addRule(RelativeLayout.RIGHT_OF, badgeImageView.getId());
			paramsTextFrame.addRule(RelativeLayout.LEFT_OF, arrow.getId());

			((RelativeLayout) convertView).addView(textFrame, paramsTextFrame);

			TextView textView = new TextView(context);
			// Shows only the last path segment of the folder's first path, so paths must hold at
			// least one entry.
			textView.setText(new File(folder.paths.get(0)).getName());

			LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			paramsTextView.gravity = Gravity.CENTER_VERTICAL;

			textView.setLayoutParams(paramsTextView);
			textView.setPadding((int) (10 * App.getDensity()), 0, 0, 0);

			textFrame.addView(textView);

			// setTextSize takes scaled pixels, and the 10 is multiplied by the density first,
			// giving 20 at density 2.
			textView.setTextSize(10f * App.getDensity());
			textView.setTextColor(Color.BLACK);

			// Light gray is the default background; a folder item with a background applies its
			// own below.
			convertView.setBackgroundColor(Color.LTGRAY);
			if (folder.item != null)
			{

				// With an item arrow the arrow takes its first color at 15 dp; without one it is
				// black at 20 dp, larger than the 15 dp arrow set above.
				if (folder.item.arrow != null)
					arrow.setImageBitmap(createArrow(folder.item.arrow.getFirstColor(), 15));
				else
					arrow.setImageBitmap(createArrow(Color.BLACK, 20));

				if (folder.item.titleFont != null)
					folder.item.titleFont.applyProperties(textView);

				if (folder.item.background != null)
					folder.item.applyBackground(convertView);

				// The folder item's height overrides the minHeight set when the row was created,
				// whatever value getHeight returns.
				convertView.getLayoutParams().height = folder.item.getHeight();
			}
		}

		return convertView;
	}

	protected View createMetadataView(Metadata metadata, View convertView, ViewHolder viewHolder, ViewGroup parent, AbsListView.LayoutParams params)
	{

		// A new row is built on every call; the recycled view and holder are not used.
		RelativeLayout layout = new RelativeLayout(context);

		// Adds 5 dp to each side on top of any existing padding.
		int padding = App.densitised(5);
		layout.setPadding(layout.getPaddingLeft() + padding, layout.getPaddingTop() + padding, layout.getPaddingRight() + padding, layout.getPaddingBottom() + padding);

		layout.setLayoutParams(params);

		// Fixed to true, so the badge sits on the left with a right margin and an arrow view is
		// always created.
		boolean alignBadgeImageViewLeft = true;

		// The badge column is 100 dp wide and fills the row height.
		RelativeLayout.LayoutParams paramsBadgeImageView = new RelativeLayout.LayoutParams(App.densitised(100), LayoutParams.MATCH_PARENT);

		paramsBadgeImageView.addRule(alignBadgeImageViewLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

		paramsBadgeImageView.addRule(RelativeLayout.CENTER_VERTICAL);

		if (alignBadgeImageViewLeft)
			paramsBadgeImageView.rightMargin = marginBetweenBadgeAndContent;
		else
			paramsBadgeImageView.leftMargin = marginBetweenBadgeAndContent;

		BadgeImageView badgeImageView = new BadgeImageView(context);
		badgeImageView.setTag("badgeImageView");
		badgeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		badgeImageView.setCropToPadding(true);
		badgeImageView.setPadding(App.densitised(6), App.densitised(6), App.densitised(6), App.densitised(6));
		badgeImageView.setAdjustViewBounds(true);

		layout.addView(badgeImageView, paramsBadgeImageView);

		ImageView arrowImageView = null;

		if (alignBadgeImageViewLeft)
		{

			RelativeLayout.LayoutParams paramsArrowImageView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			paramsArrowImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsArrowImageView.addRule(RelativeLayout.CENTER_VERTICAL);

			arrowImageView = new ImageView(context);
			arrowImageView.setId(App.generateViewId());

			layout.addView(arrowImageView, paramsArrowImageView);
		}

		// Color and shape of the arrow come from the adapter item or the root canvas, not from the
		// metadata.
		setArrow(arrowImageView, item, arrowHeight);

		RelativeLayout.LayoutParams paramsTextViewLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTextViewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsTextViewLayout.addRule(alignBadgeImageViewLeft ? RelativeLayout.RIGHT_OF : RelativeLayout.LEFT_OF, badgeImageView.getId());
		// With an arrow the text block ends at the arrow's left edge; otherwise it is aligned to
		// the parent's left.
		paramsTextViewLayout.addRule(arrowImageView != null ? RelativeLayout.LEFT_OF : RelativeLayout.ALIGN_PARENT_LEFT, arrowImageView != null ? arrowImageView.getId() : RelativeLayout.TRUE);

		RelativeLayout textViewLayout = new RelativeLayout(context);
		textViewLayout.setId(App.generateViewId());

		layout.addView(textViewLayout, paramsTextViewLayout);

		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		ItalicTextView textView = new ItalicTextView(context);
		textView.setSingleLine(false);
		textView.setPadding(0, 0, 0, App.densitised(3));
		textViewLayout.addView(textView, paramsTextView);

		// The title is set before measuring, so the measure below wraps the real text.
		setTitle(metadata.getMetadataValue(Metadata.Item.TITLE), textView);

		// The text width is derived from the screen width, not the parent's. At density 3 on a
		// 1080 px screen: layout padding 15 + 15, badge 300 + 18 + 18 = 336, and a default 10 dp
		// arrow bitmap 30 px wide leave 1080 - 30 - 336 - 30 = 684 px for the text.
		int displayWidth = App.getDisplayMetrics().widthPixels;

		int iconWidth = badgeImageView.getLayoutParams().width + badgeImageView.getPaddingLeft() + badgeImageView.getPaddingRight();

		// measure(0, 0) is an unspecified measure, so the arrow reports its natural bitmap width.
		arrowImageView.measure(0, 0);
		int arrowWidth = arrowImageView.getMeasuredWidth() + arrowImageView.getPaddingLeft() + arrowImageView.getPaddingRight();

		int layoutPadding = layout.getPaddingLeft() + layout.getPaddingRight();

		int textLayoutWidth = displayWidth - layoutPadding - iconWidth - arrowWidth;

		// Measures the title wrapped to at most that width so it lays out over several lines; the
		// returned height is not kept.
		getTextViewHeight(textView, textLayoutWidth);

		RelativeLayout.LayoutParams paramsSubtitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		String[] subtitles = metadata.getSubtitle();
		// Passes the title's id so that the first subtitle can be placed below the title.
		addSubtitles(subtitles, textViewLayout, paramsSubtitle, textView.getId());

		// An item icon width of zero or less collapses the badge column to zero width, and then
		// neither an icon nor a badge count is set.
		if (item != null && item.iconWidth != null && item.iconWidth.intValue() <= 0)
		{
			if (badgeImageView != null)
				badgeImageView.getLayoutParams().width = 0;
		}
		else
		{
			String samIcon = metadata.getSamIcon();
			if (samIcon != null && badgeImageView != null)
			{
				// The icon path is appended to the root URL, and the load width is the badge's
				// measured width minus the 3 dp gap.
				setIcon(SystemInfo.getRootUrl() + samIcon, badgeImageView, badgeImageView.getMeasuredWidth() - marginBetweenBadgeAndContent);
			}

			// The badge counter is set whether or not the metadata names an icon.
			int badgeCount = metadata.getBadgeCount();

			if (badgeImageView != null)
				badgeImageView.setBadgeCount(badgeCount);

		}

		return layout;
	}

	private View createDirectoryView(Directory directory, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		// A directory row is a file row for a File built from the directory's title.
		return createFileView(new File(directory.getTitle()), convertView, viewHolder, parent);
	}

	/**
	 * Creates a file item.
	 * 
	 * @param file
	 *            The actual file(not folder!)
	 * @param convertView
	 *            The View to re- use.
	 * @param viewHolder
	 *            The ViewHolder to re- use.
	 * @return The filled convertView.
	 */
	private View createFileView(File file, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		// A new row is inflated from listview_folder only when nothing is recycled; otherwise the
		// holder is read back from the recycled view.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_folder, parent, false);

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.topLine = (TextView) convertView.findViewById(R.id.category);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = ViewHolder.getView(convertView);
		}

		// The name view fills the row height and is centered vertically, so a single line sits in
		// the middle of the row.
		LinearLayout.LayoutParams paramsFile = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();

		paramsFile.height = LayoutParams.MATCH_PARENT;

		viewHolder.topLine.setLayoutParams(paramsFile);
		viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);

		viewHolder.topLine.setText(file.getName());

		int indexIcon = 0;

		if (indexIcon != 0)
		{
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), indexIcon);
			viewHolder.icon.setImageBitmap(bitmap);
			viewHolder.icon.setVisibility(View.VISIBLE);
		}

		// set arrow...
		if (file.list() != null && file.list().length > 0)
		{
			// File.list returns null for a plain file or an unreadable directory, so only a
			// directory with at least one entry gets an arrow.
			viewHolder.arrow.setImageBitmap(createArrow(arrowColor, arrowHeight));
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		else
			viewHolder.arrow.setVisibility(View.GONE);

		// The row is measured unconstrained, then its height is set to one and a half times the
		// measured height, so 40 px becomes 60 px.
		convertView.measure(0, 0);

		convertView.getLayoutParams().height = convertView.getMeasuredHeight() + convertView.getMeasuredHeight() / 2;

		return convertView;
	}

	private View createSamView(Sam sam, View convertView, ViewHolder viewHolder, ViewGroup parent, AbsListView.LayoutParams params)
	{
		// A Sam with metadata becomes a metadata row with icon and badge; without metadata it
		// falls back to a plain canvas row.
		Metadata metadata = sam.getMetadata();
		return metadata != null ? createMetadataView(metadata, convertView, viewHolder, parent, params) : createCanvasView(sam, convertView, params);
	}

	public View createFrameView(Frame frame, View convertView, AbsListView.LayoutParams params)
	{
		// Builds a new row on every call; the recycled view is not used.
		RelativeLayout layout = new RelativeLayout(context);

		int padding = App.densitised(5);
		layout.setPadding(layout.getPaddingLeft() + padding, layout.getPaddingTop() + padding, layout.getPaddingRight() + padding, layout.getPaddingBottom() + padding);

		layout.setLayoutParams(params);

		// The text column is vertical, so the title and the subtitles added after it stack from
		// top to bottom.
		RelativeLayout.LayoutParams paramsTextViewLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		paramsTextViewLayout.addRule(RelativeLayout.CENTER_VERTICAL);

		LinearLayout textViewLayout = new LinearLayout(context);
		textViewLayout.setOrientation(LinearLayout.VERTICAL);
		textViewLayout.setId(App.generateViewId());

		layout.addView(textViewLayout, paramsTextViewLayout);

		LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		ItalicTextView textView = new ItalicTextView(context);
		textViewLayout.addView(textView, paramsTextView);

		// The frame title is resolved through the app's string resources; setTitle then replaces
		// an empty result with a placeholder.
		setTitle(App.getStringResource(frame.getTitle()), textView);

		addSubtitles(frame.getSubtitlesAsArray(), textViewLayout, paramsTextViewLayout, textView.getId());

		// Only frames with children get an arrow view.
		if (frame.hasChildren())
		{
			RelativeLayout.LayoutParams paramsArrowImageView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			paramsArrowImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsArrowImageView.addRule(RelativeLayout.CENTER_VERTICAL);

			ImageView arrowImageView = new ImageView(context);
			arrowImageView.setId(App.generateViewId());

			layout.addView(arrowImageView, paramsArrowImageView);

			setArrow(arrowImageView, item, arrowHeight);
		}

		// Because getView applies the item background only to rows that have none, a frame
		// background set here takes precedence over the item's.
		Drawable drawable = frame.getBackground();
		if (drawable != null)
			App.applyBackground(layout, drawable);

		return layout;
	}

	private View createFrameItem(Frame frame, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		createFrameView(viewHolder, convertView, parent, frame, App.getInstance(), null, arrowColor, arrowHeight);

		viewHolder = new ViewHolder();
		convertView = LayoutInflater.from(context).inflate(R.layout.listview_line_relativelayout, parent, false);

		viewHolder.icon = (ImageView) convertView.findViewById(R.id.listViewItem_image);
		viewHolder.topLine = (TextView) convertView.findViewById(R.id.listViewItem_textTop);
		viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
		viewHolder.listViewItem_textFrame = (LinearLayout) convertView.findViewById(R.id.listViewItem_textFrame);

		viewHolder.topLine.setText(App.getStringResource(frame.title));

		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor : "#000000"));

		// Subtitle lines are appended to the text frame; without subtitles the title fills the
		// frame and is centered vertically.
		if (frame.subtitles != null && frame.subtitles.size() > 0)
		{
			for (Subtitle subtitle : frame.subtitles)
			{
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if (subtitle.color != null)
					textView.setTextColor(Color.parseColor(("#" + subtitle.color)));

				viewHolder.listViewItem_textFrame.addView(textView);
			}
		}
		else
		{
			LinearLayout.LayoutParams paramsLine = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();

			paramsLine.height = LayoutParams.MATCH_PARENT;

			viewHolder.topLine.setLayoutParams(paramsLine);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}

		if (frame.getIcon() != null)
		{
			BitmapDrawable drawable = App.getDrawableResource(frame.getIcon());
			if (drawable != null)
			{
				viewHolder.icon.setImageDrawable(drawable);

				// set height of icon equal to height of textframe(linear layout
				// with several children e.g. texts)
				((LinearLayout) viewHolder.topLine.getParent()).measure(0, 0);
				int measuredHeight = ((LinearLayout) viewHolder.topLine.getParent()).getMeasuredHeight();

				if (measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null)
				{
					viewHolder.icon.getLayoutParams().height = measuredHeight;
					// The icon keeps the drawable's aspect ratio at the text frame's height: for a
					// 200 by 100 drawable the ratio is 100 / 200 = 0.5, so a 60 px frame gives a
					// 120 px wide icon.
					float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

					viewHolder.icon.getLayoutParams().width = (int) (measuredHeight / ratio);
				}
			}
		}

		BitmapDrawable arrowIcon;

		int badgeCount = frame.getBadgeCount();

		((BadgeImageView) viewHolder.icon).setBadgeCount(badgeCount);

		// A named arrow resource replaces the arrow image and shows it; frames with children but
		// no arrow resource leave the arrow as it is.
		if (frame.arrowIcon != null && (arrowIcon = App.getDrawableResource(frame.arrowIcon)) != null)
		{
			viewHolder.arrow.setImageDrawable(arrowIcon);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		else if (frame.getChildren() != null && frame.getChildren().size() > 0)
		{
		}

		// Same scheme-based icon choice as in the recycling static createFrameView.
		if (frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http)
		{
			String url = ((Http) frame.getChildren().get(0)).getContentOrUrl();

			if (url != null)
			{
				if (url.startsWith("mailto:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				else if (url.startsWith("sms:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				else if (url.startsWith("tel:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				else if (url.startsWith("http:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
			}

		}
		return convertView;
	}

	private View createImageItem(Media media)
	{
		ImageView image = new ImageView(context);

		// The image path is the image root joined with the media path; a missing file gives a gray
		// placeholder instead of an empty view.
		String imageUri = SystemInfo.getImageRootUrl() + "/" + media.path;

		if (new File(imageUri).exists())
			image.setImageURI(Uri.parse(imageUri));
		else
			image.setImageDrawable(new ColorDrawable(Color.GRAY));

		// Height comes from the media item in pixels, and the image is made non-clickable.
		image.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, media.height));
		image.setClickable(false);

		return image;

	}

	private View createAudioItem(Media media)
	{
		TextView view = new TextView(context);
		view.setText("Not implemented yet..");
		return view;

	}

	private View createVideoItem(Media media)
	{
		// The video path is fixed to video.3gp under the video root, whatever the media item
		// holds; only media.height is read from it.
		String videoUri = SystemInfo.getVideoRootUrl() + "/video.3gp";
		Bitmap bitmapThumb = null;

		// Thumbnails are made only above API 10 and for an existing file; otherwise the bitmap
		// stays null and the image view is empty.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && new File(videoUri).exists())
			bitmapThumb = ThumbnailUtils.createVideoThumbnail(videoUri, MediaStore.Images.Thumbnails.MINI_KIND);

		ImageView ret = new ImageView(context);
		ret.setImageBitmap(bitmapThumb);
		ret.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, media.height));
		return ret;
	}

	@SuppressWarnings("unchecked")
	protected View createPlacemarkItem(Placemark placemark, View convertView, ViewHolder viewHolder, ViewGroup parent)
	{
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			// New rows inflate listview_placemark and configure the icon once: 100 dp wide, at
			// most 80 dp high, scaled inside without cropping.
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_placemark, parent, false);

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			// The tags let lookups by tag find the icon and the arrow in this row.
			viewHolder.icon.setTag("badgeImageView");
			viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			viewHolder.icon.setAdjustViewBounds(true);
			viewHolder.icon.setMaxHeight(App.densitised(80));
			viewHolder.icon.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			viewHolder.icon.getLayoutParams().width = App.densitised(100);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			viewHolder.arrow.setTag("arrowImageView");
			viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.textView.setTypeface(null, Typeface.BOLD);

			convertView.setTag(viewHolder);

		}
		else
		{
			viewHolder = ViewHolder.getView(convertView);
		}

		// replace title
		viewHolder.textView.setText(placemark.getTitle());
		// The title view's parent holds the title at child 0 followed by one TextView per subtitle
		// line; the loop below reconciles those lines with placemark.data.
		ViewGroup textViewParent = (ViewGroup) viewHolder.textView.getParent();
		LayoutParams params = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// lastTextViewIndex counts the title too and is not updated while views are removed, so
		// the removal branch always takes the current last child.
		int lastTextViewIndex = textViewParent.getChildCount();
		int lastSubtitleIndex = placemark.data.size();
		// With 4 children (title and 3 lines) and 1 data entry, lastIndex is 3: index 0 rewrites
		// child 1, indexes 1 and 2 each remove the last child, leaving title and 1 line. With 2
		// children and 3 entries, lastIndex is 3: index 0 rewrites child 1, indexes 1 and 2 append
		// new lines.
		int lastIndex = lastTextViewIndex > lastSubtitleIndex ? lastTextViewIndex - 1 : lastSubtitleIndex;

		// reuse the existing subtitle views, remove surplus ones and add missing ones
		for (int index = 0; index < lastIndex; index++)
		{
			// Reuse case: there is both a subtitle view at index + 1 and a data entry at index.
			if (index + 1 < lastTextViewIndex && index < lastSubtitleIndex)
			{
				View view = textViewParent.getChildAt(index + 1);
				String subtitle = placemark.data.get(index);
				((TextView) view).setText(subtitle);

			}
			else if ((index + 1) < lastTextViewIndex)
			{
				// Surplus case: a view remains with no data for it, so the trailing child is
				// dropped.
				textViewParent.removeViewAt(textViewParent.getChildCount() - 1);
			}
			else
			{
				// Missing case: data remains but the parent has no child left for it, so a new
				// line is appended.
				String subtitle = placemark.data.get(index);
				View view = ViewHolder.createTextView(context, params, null, null);
				((TextView) view).setText(subtitle);
				textViewParent.addView(view);
			}
		}

		// Here a non-negative item height, zero included, is set as the fixed row height.
		if (item != null && item.getHeight() >= 0)
			convertView.getLayoutParams().height = item.getHeight();

		// Measured before loading so the icon has a width for the requested bitmap size.
		convertView.measure(0, 0);
		setIcon(placemark.icon, viewHolder.icon, viewHolder.icon.getMeasuredWidth());
		// Placemark arrows are always gray at 10 dp, whatever the item arrow is.
		viewHolder.arrow.setImageBitmap(createArrow(Color.GRAY, 10));

		return convertView;
	}

	/**
	 * Creates a string item. This is only a straight text.
	 * 
	 * @param string
	 *            The text to show.
	 * @return The TextView containing the text.
	 */
	private View createStringItem(String string, View convertView)
	{
		TextView view = new TextView(context);

		view.setText(string);

		// set properties of view
		view.setTextColor(Color.BLACK);
		view.setTypeface(null, Typeface.BOLD);
		// getTextSize returns pixels, and re-applying that number as dp multiplies it by the
		// density once more: 28 px at density 2 becomes 28 dp, which is 56 px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, view.getTextSize());
		// The padding is 20 raw pixels on each side, not scaled by density.
		view.setPadding(20, 20, 20, 20);

		return view;
	}

	private View createWebView(Web web, View convertView)
	{
		// Each call builds a new web view and starts loading it as soon as the row is created.
		CustomWebView view = new CustomWebView(fragment, web);
		view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.load();

		return view;
	}

	private View createHtmlItem(Html html, View convertView)
	{
		CustomWebView view = new CustomWebView(fragment, html);
		view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.load();

		return view;
	}

	public Drawable getDrawable(String name)
	{
		// A file under the image root is tried first; only if that yields nothing and a name is
		// given does it fall back to the app drawable resource of the same name, else null is
		// returned.
		Drawable drawable = Drawable.createFromPath(SystemInfo.getImageRootUrl() + "/" + name);
		if (drawable == null && name != null)
		{
			BitmapDrawable bitmapDrawable = App.getDrawableResource(name);
			if (bitmapDrawable != null)
			{
				drawable = bitmapDrawable;
			}
		}

		return drawable;
	}

	private View createMapView(Map map, View convertView, AbsListView.LayoutParams params)
	{
		View view = null;

		// Without a fragment or an activity no map can be hosted, so a text row reports which one
		// is missing.
		if (fragment == null)
		{
			view = createStringItem("fragment = null,  Can't create map fragment", convertView);
		}
		else if (fragment.activity == null)
		{
			view = createStringItem("activity = null,  Can't create map fragment", convertView);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			try
			{
				// Inflated without a parent, so the layout params are set by hand; the shared
				// params take the map's height.
				convertView = inflater.inflate(R.layout.listview_map, null);
				params.height = map.height;
				convertView.setLayoutParams(params);

				view = convertView;
			}
			catch (InflateException e)
			{
				// An inflation failure is logged and replaced by a text row rather than
				// propagated.
				CustomLog.e(TAG, "Can't inflate map fragment");
				view = createStringItem("activity = null,  Can't create map fragment", convertView);
			}
		}
		return view;
	}

	private View createCanvasView(Canvas canvas, View convertView, AbsListView.LayoutParams params)
	{
		// The lookups below expect the row built by ViewHolder.createView to carry views tagged
		// arrowImageView, badgeImageView and textView; a black arrow at arrowHeight is passed in.
		View view = ViewHolder.createView(context, params, createArrow(Color.BLACK, arrowHeight));

		// The arrow is made visible only for canvases with children.
		if (canvas.hasChildren())
			((ImageView) view.findViewWithTag("arrowImageView")).setVisibility(View.VISIBLE);

		// Falls back to the app_icon resource when the canvas names no icon or the name does not
		// resolve.
		Drawable drawable = App.getDrawableResource(canvas.getIcon());
		if (drawable == null)
			drawable = App.getDrawableResource("app_icon");
		((BadgeImageView) view.findViewWithTag("badgeImageView")).setImageDrawable(drawable);
		((TextView) view.findViewWithTag("textView")).setText(canvas.getTitle());
		((TextView) view.findViewWithTag("textView")).setTextColor(Color.BLACK);
		((TextView) view.findViewWithTag("textView")).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);

		return view;
	}

	private View createActionView(AbstractAction action, View convertView, AbsListView.LayoutParams params)
	{
		RelativeLayout layout = new RelativeLayout(context);
		// The height comes from the params argument, which is WRAP_CONTENT when called from
		// getView.
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, params.height));

		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTextView.addRule(RelativeLayout.CENTER_IN_PARENT);
		paramsTextView.addRule(RelativeLayout.ALIGN_RIGHT);

		TextView textView = new TextView(context);
		textView.setText(App.getStringResource(action.getTitle()));

		// A parent Frame's side settings style the title; otherwise a default of 16 sp is used.
		if (action.getParent() instanceof Frame && ((Frame) action.getParent()).side != null)
			((Frame) action.getParent()).side.applyTextViewProperties(textView);
		else
			textView.setTextSize(16f);

		layout.addView(textView, paramsTextView);
		return layout;
	}

	/**
	 * Creates the bitmap for the triangle arrow.
	 * 
	 * @param color
	 *            The color in which the arrow should be painted.
	 * @param arrowHeight
	 *            The height of the arrow in dp.
	 * @return The generated bitmap.
	 */
	public static Bitmap createArrow(Integer color, int arrowHeight)
	{
		// arrowHeight is in dp. For example, 10 dp at density 2 gives a height and width of 20 px
		// and a bar thickness barWidth of 6 px.
		int height = (int) (arrowHeight * App.getDensity());
		// The arrow starts as a square, as wide as it is high, before rotation.
		int width = height;
		// Each arm is a third of the side thick; integer division turns 20 px into 6.
		int barWidth = width / 3;
		Paint paint = new Paint();
		paint.setColor(color != null ? color : Color.BLACK);

		// The bitmap is one side wide and tall enough for the square's diagonal plus one bar: for
		// 20 px, (int) sqrt(800) = 28, plus 6 gives 34 px.
		Bitmap bitmap = Bitmap.createBitmap(height, (int) Math.sqrt(2 * (height) * (height)) + barWidth, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

		// 1. square
		Point tl_f1 = new Point(0, 0);
		Point br_f1 = new Point(tl_f1.x + barWidth, tl_f1.y + width);
		// The points hold their coordinates swapped against Rect's order, so Rect takes y as left
		// and x as top: for 20 px, f1 is left 0, top 0, right 20, bottom 6, a horizontal bar along
		// the top.
		Rect f1 = new Rect(tl_f1.y, tl_f1.x, br_f1.y, br_f1.x);

		// 2. square
		Point tl_f2 = new Point(br_f1.x, br_f1.y - barWidth);
		Point br_f2 = new Point(br_f1.x + width - barWidth, br_f1.y);
		// For 20 px, f2 is left 14, top 6, right 20, bottom 20: a vertical bar down the right edge
		// that meets f1 at the top-right corner.
		Rect f2 = new Rect(tl_f2.y, tl_f2.x, br_f2.y, br_f2.x);

		// Rotating clockwise by 45 degrees about (0, barWidth) turns the L into a right pointing
		// chevron. The canvas is rotated before drawing, so both rects come out rotated.
		canvas.rotate(45, tl_f1.y, br_f1.x);

		canvas.drawRect(f1, paint);
		canvas.drawRect(f2, paint);
		return bitmap;
	}

	/**
	 * Recycling variant of the frame row: reuses convertView when given, otherwise inflates
	 * listview_line into the caller's holder, which must then be non-null.
	 */
	public static View createFrameView(Context context, Frame frame, ViewHolder viewHolder, Folder folder, int arrowHeight, View convertView, ViewGroup parent,
			DataAdapter adapter)
	{

		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_line, parent, false);

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.listViewItem_image);
			viewHolder.topLine = (TextView) convertView.findViewById(R.id.listViewItem_textTop);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = ViewHolder.getView(convertView);
		}

		// Title and colors are set on every call, so a recycled row always shows the current
		// frame's title.
		viewHolder.topLine.setText(App.getStringResource(frame.title));

		// textColor holds the hex digits without the leading '#', with black as the default;
		// Color.parseColor throws IllegalArgumentException for anything it cannot parse.
		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor : "#000000"));
		if (frame.subtitles != null && frame.subtitles.size() > 0)
		{
			// The subtitle container is looked up on each call because the holder does not store
			// it.
			LinearLayout listViewItem_textFrame = (LinearLayout) convertView.findViewById(R.id.listViewItem_textFrame);
			// A recycled row drops the subtitles of its last frame; child 0 is the title.
			listViewItem_textFrame.removeViews(1, listViewItem_textFrame.getChildCount() - 1);
			for (Subtitle subtitle : frame.subtitles)
			{
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if (subtitle.color != null)
					textView.setTextColor(Color.parseColor(("#" + subtitle.color)));

				listViewItem_textFrame.addView(textView);
			}
		}
		else
		{
			LinearLayout.LayoutParams paramsLine = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();

			paramsLine.height = LayoutParams.MATCH_PARENT;

			viewHolder.topLine.setLayoutParams(paramsLine);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}
		if (frame.getIcon() != null)
		{
			BitmapDrawable drawable = App.getDrawableResource(frame.getIcon());
			if (drawable != null)
			{
				viewHolder.icon.setImageDrawable(drawable);

				// set height of icon equal to height of textframe(linear layout
				// with several children e.g. texts)
				((LinearLayout) viewHolder.topLine.getParent()).measure(0, 0);
				int measuredHeight = ((LinearLayout) viewHolder.topLine.getParent()).getMeasuredHeight();

				if (measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null)
				{
					viewHolder.icon.getLayoutParams().height = measuredHeight;
					// For a 200 by 100 drawable the ratio is 100 / 200 = 0.5, so a 60 px high text
					// frame makes the icon 120 px wide and keeps its proportions.
					float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

					viewHolder.icon.getLayoutParams().width = (int) (measuredHeight / ratio);
				}
			}
		}
		BitmapDrawable arrowIcon;
		// An arrow resource named by the frame replaces the arrow image and makes it visible;
		// otherwise the arrow keeps the state from the layout or the recycled row.
		if (frame.arrowIcon != null && (arrowIcon = App.getDrawableResource(frame.arrowIcon)) != null)
		{
			viewHolder.arrow.setImageDrawable(arrowIcon);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		else if (frame.getChildren() != null && frame.getChildren().size() > 0)
		{
		}

		// With exactly one Http child, the URL's scheme picks the icon: mailto and http use
		// list_internet, sms uses list_sms and tel uses list_call; other schemes, https included,
		// keep the frame icon set above.
		if (frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http)
		{
			Http http = (Http) frame.getChildren().get(0);
			String url = http.getContentOrUrl();

			if (url != null)
			{
				if (url.startsWith("mailto:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				else if (url.startsWith("sms:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				else if (url.startsWith("tel:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				else if (url.startsWith("http:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
			}
		}

		return convertView;
	}

	public static View createFrameView(ViewHolder viewHolder, View convertView, ViewGroup parent, Frame frame, Context context, Folder folder, int arrowColor,
			int arrowHeight)
	{
		// Always inflates a fresh listview_line_relativelayout row; the holder, recycled view,
		// folder and arrow arguments passed in do not change the result.
		viewHolder = new ViewHolder();
		View view = LayoutInflater.from(context).inflate(R.layout.listview_line_relativelayout, parent, false);

		viewHolder.icon = (ImageView) view.findViewById(R.id.listViewItem_image);
		viewHolder.topLine = (TextView) view.findViewById(R.id.listViewItem_textTop);
		viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);

		viewHolder.topLine.setText(App.getStringResource(frame.title));

		viewHolder.topLine.setTextColor(Color.parseColor(frame.textColor != null ? "#" + frame.textColor : "#000000"));
		if (frame.subtitles != null && frame.subtitles.size() > 0)
		{
			LinearLayout listViewItem_textFrame = (LinearLayout) view.findViewById(R.id.listViewItem_textFrame);
			for (Subtitle subtitle : frame.subtitles)
			{
				TextView textView = new TextView(context);
				textView.setText(App.getStringResource(subtitle.subtitle));
				if (subtitle.color != null)
					textView.setTextColor(Color.parseColor(("#" + subtitle.color)));

				listViewItem_textFrame.addView(textView);
			}
		}
		else
		{
			LinearLayout.LayoutParams paramsLine = (LinearLayout.LayoutParams) viewHolder.topLine.getLayoutParams();

			paramsLine.height = LayoutParams.MATCH_PARENT;

			viewHolder.topLine.setLayoutParams(paramsLine);
			viewHolder.topLine.setGravity(Gravity.CENTER_VERTICAL);
		}
		// Unlike the recycling variant, the icon here does not keep the drawable's aspect ratio.
		if (frame.getIcon() != null)
		{
			BitmapDrawable drawable = App.getDrawableResource(frame.getIcon());
			if (drawable != null)
			{
				viewHolder.icon.setImageDrawable(drawable);

				// make the icon a square as high as the text frame
				((LinearLayout) viewHolder.topLine.getParent()).measure(0, 0);
				int measuredHeight = ((LinearLayout) viewHolder.topLine.getParent()).getMeasuredHeight();

				if (measuredHeight > 0 && viewHolder.icon.getLayoutParams() != null)
				{
					viewHolder.icon.getLayoutParams().width = measuredHeight;
					viewHolder.icon.getLayoutParams().height = measuredHeight;
				}
			}
		}
		BitmapDrawable arrowIcon;
		if (frame.arrowIcon != null && (arrowIcon = App.getDrawableResource(frame.arrowIcon)) != null)
		{
			viewHolder.arrow.setImageDrawable(arrowIcon);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		}
		else if (frame.getChildren() != null && frame.getChildren().size() > 0)
		{
		}

		if (frame.getChildren() != null && frame.getChildren().size() == 1 && frame.getChildren().get(0) instanceof Http)
		{
			Http http = (Http) frame.getChildren().get(0);
			String url = http.getContentOrUrl();

			if (url != null)
			{
				if (url.startsWith("mailto:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
				else if (url.startsWith("sms:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_sms"));
				else if (url.startsWith("tel:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_call"));
				else if (url.startsWith("http:"))
					viewHolder.icon.setImageDrawable(App.getDrawableResource("list_internet"));
			}
		}

		// For shippingCalc frames with children, the frame's selection text is inserted as the
		// third child of the row root, which must be a LinearLayout with at least two children.
		if (frame.type != null && "shippingCalc".equals(frame.type) && !frame.getChildren().isEmpty())
		{
			TextView selection = new TextView(context);
			selection.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// The padding is in raw pixels: 6 at top and bottom, 20 on the right.
			selection.setPadding(0, 6, 20, 6);
			selection.setText(frame.selection);
			((LinearLayout) view).addView(selection, 2);
		}
		return view;
	}

	/**
	 * Fills the title TextView.
	 * 
	 * @param title
	 *            The title for the item.
	 * @param titleTextView
	 *            The TextView that shows the title.
	 */
	private void setTitle(String title, ItalicTextView titleTextView)
	{
		// A null view is ignored; the item's title font is applied before the text is set.
		if (titleTextView != null)
		{
			if (item != null && item.titleFont != null)
				item.titleFont.applyProperties(titleTextView);

			// An empty title is replaced by "No title?" so the row is not blank; a null title is
			// passed through unchanged.
			titleTextView.setText("".equals(title) ? "No title?" : title);
		}
	}

	/**
	 * Inserts all subtitles into the ViewGroup, each one in one line.
	 * 
	 * @param subtitles
	 *            The subtitles of the item.
	 * @param viewGroup
	 *            The ViewGroup, in which the subtitles needs to be stored.
	 */
	private void addSubtitles(String[] subtitles, ViewGroup viewGroup, ViewGroup.LayoutParams params, int idTitleTextView)
	{
		// Null or empty arrays add nothing.
		if (subtitles == null || subtitles.length == 0)
			return;

		for (String subtitle : subtitles)
		{
			ItalicTextView textView = new ItalicTextView(context);
			// Each subtitle is a single line, cut with an ellipsis at its end.
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
			// A negative top padding of 3 dp pulls each line closer to the one above.
			textView.setPadding(0, App.densitised(-3), 0, 0);
			// Leading whitespace is stripped before the text is resolved through the string
			// resources.
			subtitle = StringUtils.removeFirstCharacterWhitespace(subtitle);

			if (item != null && item.subtitleFont != null)
			{
				item.subtitleFont.applyProperties(textView);
			}

			textView.setText(App.getStringResource(subtitle));

			// RelativeLayout parameters are copied per line because each line needs its own BELOW
			// rule; other parameter types are shared unchanged by all lines.
			if (params instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(params);
				// Only the first subtitle is anchored below the title. idTitleTextView is then
				// reset to View.NO_ID, so later subtitles take the other branch.
				if (idTitleTextView != View.NO_ID)
				{
					p.addRule(RelativeLayout.BELOW, idTitleTextView);
					idTitleTextView = View.NO_ID;
				}
				else
				{
					p.addRule(RelativeLayout.BELOW, textView.getId() - 1);
				}

				viewGroup.addView(textView, p);
			}
			else
			{
				// In a LinearLayout the lines stack in insertion order, so no rule is needed.
				viewGroup.addView(textView, params);
			}
		}
	}

	/**
	 * Inserts all subtitles into the ViewGroup, each one in one line.
	 * 
	 * @param subtitles
	 *            The subtitles of the item.
	 * @param viewGroup
	 *            The ViewGroup, in which the subtitles needs to be stored.
	 * @return Summed height of all subtitles.
	 */
	private int addAndMeasureSubtitles(String[] subtitles, ViewGroup viewGroup, ViewGroup.LayoutParams params)
	{
		// Passes View.NO_ID, so no line is anchored below a title.
		return addAndMeasureSubtitles(subtitles, viewGroup, params, View.NO_ID);
	}

	private int addAndMeasureSubtitles(String[] subtitles, ViewGroup viewGroup, ViewGroup.LayoutParams params, int idTitleTextView)
	{
		// A null array measures 0; an empty one also returns 0 since the loop adds nothing.
		if (subtitles == null)
		{
			return 0;
		}

		int height = 0;
		for (String subtitle : subtitles)
		{
			ItalicTextView textView = new ItalicTextView(context);
			textView.setSingleLine();
			textView.setEllipsize(TextUtils.TruncateAt.END);
			textView.setPadding(0, App.densitised(-3), 0, 0);
			subtitle = StringUtils.removeFirstCharacterWhitespace(subtitle);

			if (item != null && item.subtitleFont != null)
			{
				// Adds a third of the value returned by applyProperties to the running height, on
				// top of the measured height added below.
				height += (item.subtitleFont.applyProperties(textView) / 3.f);
			}

			textView.setText(App.getStringResource(subtitle));

			textView.measure(0, 0);
			// With a font step returning 30, each line adds 10 for the font and 40 for a measured
			// height of 40 px, so two such lines return 100. The float sum is truncated to int at
			// each addition.
			height += textView.getMeasuredHeight();

			if (params instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(params);
				if (idTitleTextView != View.NO_ID)
				{
					p.addRule(RelativeLayout.BELOW, idTitleTextView);
					idTitleTextView = View.NO_ID;
				}
				else
				{
					p.addRule(RelativeLayout.BELOW, textView.getId() - 1);
				}

				viewGroup.addView(textView, p);
			}
			else
			{
				viewGroup.addView(textView, params);
			}
		}

		// The sum covers only the lines added in this call; views already in the group are not
		// counted.
		return height;
	}

	/**
	 * Loads an icon, from the cache or asynchronously, and sets it to the
	 * ImageView.
	 * 
	 * @param icon
	 *            The location of the icon.
	 * @param imageView
	 *            The ImageView, on which the bitmap must be set.
	 * @param requiredWidth
	 *            The width the bitmap is loaded for.
	 */
	protected void setIcon(final String icon, final ImageView imageView, final int requiredWidth)
	{
		// A null icon or view does nothing and leaves the view's current image.
		if (icon != null && imageView != null)
		{

			// The cache key is the icon string exactly as given, so one image reached under two
			// different strings is loaded and cached twice.
			BitmapDrawable bitmap = getCachedBitmap(icon);

			// A cache hit sets the bitmap immediately on the calling thread, and no task is
			// started.
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap.getBitmap());
			}
			else
			{
				// A miss starts a load of the icon for requiredWidth, with the item passed along;
				// the result arrives in onPostExecute.
				new AsyncBitmapTask(imageView, item, requiredWidth)
				{
					@Override
					protected void onPostExecute(BitmapDrawable bitmapDrawable)
					{
						// A cancelled task leaves the view untouched.
						if (!isCancelled())
						{
							ImageView badgeImageView = (ImageView) getView();

							// When getView yields null the result is dropped, and a loaded bitmap
							// is then not cached either.
							if (badgeImageView != null)
							{
								Bitmap bitmap = null;

								if (bitmapDrawable != null)
								{
									bitmap = bitmapDrawable.getBitmap();

									badgeImageView.setImageBitmap(bitmap);

									// Only successful loads are cached, so a failed icon is
									// retried on the next call.
									addBitmapToCache(icon, bitmapDrawable);
								}
								else
								{
									// A failed load shows the app_icon bitmap instead of leaving
									// the badge empty.
									bitmap = App.getBitmapResource("app_icon");

									badgeImageView.setImageBitmap(bitmap);
								}
							}
						}
					}
				}.execute(icon);
			}
		}
	}

	private void setIcon(final File icon, final ImageView imageView, final View convertView)
	{
		// some special rules apply for scaling the bitmap
		if (icon != null && imageView != null && convertView != null && icon.exists() && icon.isFile())
		{
			// The file is decoded on a background thread and the result is set on the UI thread; a
			// null argument, a missing file or a directory starts nothing.
			new AsyncTask<ImageView, Void, Bitmap>()
			{
				private ImageView imageView;

				@Override
				protected Bitmap doInBackground(ImageView... params)
				{
					// The view is stored in a field during the background step so that
					// onPostExecute can reach it.
					imageView = params[0];
					Bitmap bitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());

					if (bitmap != null)
					{
						// With an item icon width, that value is the target passed to
						// getHeightResizedBitmap; otherwise a bitmap is reduced only when it is
						// taller than the row's measured height, and smaller ones stay as decoded.
						if (item != null && item.iconWidth != null)
						{
							bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, item.iconWidth.intValue());
						}
						else if (bitmap.getHeight() > convertView.getMeasuredHeight())
						{
							bitmap = BitmapUtils.getHeightResizedBitmap(bitmap, convertView.getMeasuredHeight());
						}
					}

					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap bitmap)
				{
					imageView.setImageBitmap(bitmap);

					// A failed decode collapses the icon to zero width so the text can use the
					// space.
					if (bitmap == null && imageView.getLayoutParams() != null)
						imageView.getLayoutParams().width = 0;
				};
			}.execute(imageView);
		}
	}

	/**
	 * Returns the height of the text when wrapped to at most width px, with unconstrained height.
	 * Returns 0 for a null view.
	 */
	public static int getTextViewHeight(TextView textView, int width)
	{

		int height = 0;
		if (textView != null)
		{
			// AT_MOST lets the text be narrower than width but wraps it there; an UNSPECIFIED
			// height lets it grow to as many lines as needed, so three 40 px lines give 120 px
			// plus padding.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			textView.measure(widthMeasureSpec, heightMeasureSpec);
			height = textView.getMeasuredHeight();
		}
		return height;

	}

	private void setArrow(ImageView arrowImageView, Item item, int arrowHeight)
	{
		// A null view does nothing; otherwise the arrow always ends up visible.
		if (arrowImageView != null)
		{
			Drawable arrow = null;
			// Order of preference: the item arrow's drawable with alpha, then a bitmap in the item
			// arrow's first color, then the root canvas folder's arrow color, then black.
			if (item != null && item.arrow != null)
			{
				if ((arrow = item.arrow.getBackgroundWithAlpha()) != null)
				{
					arrowImageView.setImageDrawable(arrow);
				}
				else
					arrowImageView.setImageBitmap(DataAdapter.createArrow(item.arrow.getFirstColor(), arrowHeight));

			}
			else if (fragment != null && fragment.activity instanceof MainFragmentActivity)
			{
				// Only a root canvas that is a Folder whose item has an arrow supplies a color;
				// anything else falls back to a black arrow.
				Canvas canvas = ((MainFragmentActivity) fragment.activity).getRootCanvas();
				if (canvas instanceof Folder && ((Folder) canvas).item != null && ((Folder) canvas).item.arrow != null)
					arrowImageView.setImageBitmap(DataAdapter.createArrow((((Folder) canvas).item.arrow).getFirstColor(), arrowHeight));
				else
					arrowImageView.setImageBitmap(DataAdapter.createArrow(null, arrowHeight));
			}
			else
				arrowImageView.setImageBitmap(DataAdapter.createArrow(null, arrowHeight));

			arrowImageView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPrevious(Frame frame)
	{
		// True when the frame has a parent and sits after the first position in the parent's child
		// list; a frame not found there gives -1 and so false.
		return frame.hasParent() && frame.getParent().getChildren().indexOf(frame) > 0;
	}

	private boolean isFirst(Frame frame)
	{
		if (frame.hasParent())
		{
			// Non-Frame siblings are skipped, so the check is whether this frame is the first
			// Frame child, not the first child overall.
			for (AbstractFrame f : frame.getParent().getChildren())
			{
				if (f instanceof Frame)
				{
					return f == frame;
				}
			}
		}
		return false;
	}

	private boolean isLast(Frame frame)
	{
		// True when the frame is the last entry in the parent's child list, whatever the type of
		// the entries before it.
		return frame.hasParent() && frame.getParent().getChildren().indexOf(frame) == frame.getParent().getChildren().size() - 1;
	}

	protected void addBitmapToCache(String key, BitmapDrawable bitmapDrawable)
	{
		// After destroy the cache is null and the put is skipped.
		if (bitmapDrawableCache != null)
			bitmapDrawableCache.put(key, bitmapDrawable);
	}

	protected BitmapDrawable getCachedBitmap(String key)
	{

		// Returns null after destroy, which sends setIcon down the asynchronous load path.
		if (bitmapDrawableCache == null)
			return null;
		return bitmapDrawableCache.get(key);
	}

	/**
	 * Releases the adapter; with context set to null afterwards, no more rows may be built.
	 */
	public void destroy()
	{
		// Removes all rows from the adapter before the references are dropped.
		this.clear();
		item = null;
		context = null;
		fragment = null;

		if (bitmapDrawableCache != null)
		{
			// Evicting releases the cache's references to the bitmaps before the cache itself is
			// dropped.
			bitmapDrawableCache.evictAll();
			bitmapDrawableCache = null;
		}

		// Tells attached observers, such as a ListView, that the data is no longer valid.
		notifyDataSetInvalidated();
	}
}
