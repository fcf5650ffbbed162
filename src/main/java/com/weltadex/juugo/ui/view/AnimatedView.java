package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.util.RotationLooper;

public class AnimatedView extends ImageView {
    private int duration;
    private boolean repeat;

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 1 is read as repeat (default true) and index 2 as the delay in ms (default 2000);
        // the array is recycled right after.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedView);
        repeat = a.getBoolean(1, true);
        duration = a.getInt(2, 2000);
        a.recycle();

        // The looper is not started in the layout editor, so previews stay static.
        if (!isInEditMode()) {
            RotationLooper rotationLooper = new RotationLooper(getContext(), this);
            rotationLooper.setRepeating(this.repeat);
            rotationLooper.setDelayMillis(this.duration);
            rotationLooper.start();
        }
    }
}
