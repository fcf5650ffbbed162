/*
 * Card view with a public state that FieldView reads and writes to track whether a slot is empty,
 * filled or highlighted.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.weltadex.juugo.game.Card;

public class FieldCardView extends CardView {
    public enum CardState {
        None,           // empty
        Filled,         // has a card
        Highlighted,
        Selected,
        UnHighlighted
    }

    public CardState state;

    public FieldCardView(Context context) {
        super(context);
    }

    public FieldCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCard(Card card) {
        super.setCard(card);
        // Setting any card drops a Highlighted or Selected state back to Filled, or to None for
        // null.
        state = card == null ? CardState.None : CardState.Filled;
    }
}
