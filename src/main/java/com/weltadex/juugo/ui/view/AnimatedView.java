/*
 * Image view that starts a RotationLooper on itself when constructed, set up from the repeat and
 * delay layout attributes.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.util.RotationLooper;

public class AnimatedView extends ImageView {
    private int delayMillis;
    private boolean repeat;

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // repeat defaults to true and the delay in ms to 2000; the array is recycled right after.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AnimatedView);
        repeat = a.getBoolean(R.styleable.AnimatedView_repeat, true);
        delayMillis = a.getInt(R.styleable.AnimatedView_delay, 2000);
        a.recycle();

        // The looper is not created in the layout editor preview, so the attributes are read but
        // unused there.
        if (!isInEditMode()) {
            RotationLooper rotationLooper = new RotationLooper(getContext(), this);
            rotationLooper.setRepeating(this.repeat);
            rotationLooper.setDelayMillis(this.delayMillis);
            // Started from the constructor, so the looper runs as soon as the view is inflated.
            rotationLooper.start();
        }
    }
}
