package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.zalvovo.app.App;

/**
 * A TextView whose text is italic unless a font style is applied later.
 */
public class ItalicTextView extends TextView {

	public ItalicTextView(Context context) {
		super(context);
		setTypeface(getTypeface(), Typeface.ITALIC);
		// Row layouts place each subtitle below the line made before it by its id, so ids follow
		// each other.
		setId(App.generateViewId());
	}
}
