/*
 * Text view that sets its typeface from FontManager, using the font named by the typeface
 * attribute of TypefaceText.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.fonts.FontManager;

public class HTextView extends TextView {
    public HTextView(Context context) {
        // Chains to the two-argument constructor with null attributes, so no font name is set.
        this(context, null);
    }

    public HTextView(Context context, AttributeSet attrs) {
        // Chains with style 0, so no default style attribute applies.
        this(context, attrs, 0);
    }

    public HTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the font name, which may be null. The typeface lookup is skipped in the layout
        // editor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceText);
        String fontName = a.getString(R.styleable.TypefaceText_typeface);
        a.recycle();

        if (!isInEditMode()) {
            setTypeface(FontManager.getInstance(getContext()).getTypeface(fontName));
        }
    }
}
