/*
 * Linear layout that inflates view_deck and can only switch its image to the card back drawable.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltadex.juugo.R;

public class DeckView extends LinearLayout {
    private ImageView deckImage;

    public DeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_deck, this);

        if (!isInEditMode()) {
            deckImage = findViewById(R.id.imageView1);
        }
    }

    /**
     * Uses s_back, the same drawable CardView shows for a null card.
     */
    public void setEmptyDeckIcon() {
        deckImage.setImageResource(R.drawable.s_back);
    }

}
