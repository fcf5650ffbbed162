/*
 * Frame layout that inflates view_card and shows one card image with a hint overlay above it. The
 * hint starts hidden and appears only through setImageHint. The card field records which card is
 * shown; a null card shows the back image.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.Card;

public class CardView extends FrameLayout {
    private Card card;
    private ImageView cardImage;
    private ImageView hintImage;

    /**
     * Delegates with null attributes, so no XML attributes apply.
     */
    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_card, this);

        // In the layout editor both image fields stay null, so the setters would throw a
        // NullPointerException there.
        if (!isInEditMode()) {
            cardImage = findViewById(R.id.image_card);
            hintImage = findViewById(R.id.image_hint);
            hintImage.setVisibility(INVISIBLE);
        }
    }

    public void setCard(Card card) {
        this.card = card;
        if (card != null) {
            cardImage.setImageResource(card.imageRes);
        }
        else {
            cardImage.setImageResource(R.drawable.s_back);
        }
    }

    /**
     * Changes only the image; getCard still returns the stored card.
     */
    public void setFaceDown() {
        cardImage.setImageResource(R.drawable.s_back);
    }

    public Card getCard() {
        return card;
    }

    public void setImageHint(int resource) {
        hintImage.setImageResource(resource);
        hintImage.setVisibility(VISIBLE);
    }

    public void hideHint() {
        hintImage.setVisibility(INVISIBLE);
    }
}
