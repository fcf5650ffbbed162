/*
 * Image view that calls the hosting activity's onBackPressed when clicked, and stays hidden when
 * hosted in Main.
 */
package com.weltadex.juugo.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.weltadex.juugo.controller.Main;

public class BackView extends ImageView {

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // hide in main window
            if (getContext() instanceof Main) {
                // INVISIBLE keeps the view's layout space, unlike GONE.
                setVisibility(INVISIBLE);
            }
            // The click handler casts the context to Activity, so the view must be inflated with
            // an Activity context.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) getContext()).onBackPressed();
                }
            });
        }
    }
}
