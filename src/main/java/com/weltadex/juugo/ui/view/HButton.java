package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.weltadex.juugo.R;
import com.weltadex.juugo.fonts.FontManager;

public class HButton extends Button {
    public HButton(Context context) {
        this(context, null);
    }

    public HButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The font name is null when the attribute is absent.
        // The typeface is not applied in the layout editor.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefaceText);
        String fontName = a.getString(R.styleable.TypefaceText_typeface);
        a.recycle();

        if (!isInEditMode()) {
            setTypeface(FontManager.getInstance(getContext()).getTypeface(fontName));
        }
    }
}
