/*
 * Linear layout that inflates view_lateral and collects its four card views, lateral1 to lateral4
 * in order, into the package-visible cards list.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.weltadex.juugo.R;

import java.util.ArrayList;
import java.util.List;

public class LateralBarView extends LinearLayout {
    List<CardView> cards = new ArrayList<>();

    public LateralBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_lateral, this);

        // In the layout editor the list stays empty, so code indexing into cards would fail there.
        if (!isInEditMode()) {
            cards.add(findViewById(R.id.lateral1));
            cards.add(findViewById(R.id.lateral2));
            cards.add(findViewById(R.id.lateral3));
            cards.add(findViewById(R.id.lateral4));
        }
    }
}
