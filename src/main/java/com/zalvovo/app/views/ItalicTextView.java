package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A TextView whose text is italic unless a font style is applied later.
 */
public class ItalicTextView extends TextView {

	public ItalicTextView(Context context) {
		super(context);
		setTypeface(getTypeface(), Typeface.ITALIC);
	}
}
