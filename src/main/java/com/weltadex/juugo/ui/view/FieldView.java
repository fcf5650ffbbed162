/*
 * Builds the field's card slots from three inflated rows. cardViews and hintViews are filled in
 * the same order, so index i in one pairs with index i in the other. placeCard puts a card in the
 * first empty slot along placementOrder. setCardState stores a slot's state, writes its hint
 * letter and clears the card when the state is None. Slot clicks go to the current listener, if
 * one is set.
 */
package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.ui.view.callback.FieldCardListener;

import java.util.ArrayList;
import java.util.List;

public class FieldView extends FrameLayout {
    private List<ViewGroup> lines = new ArrayList<>();
    private List<FieldCardView> cardViews = new ArrayList<>();
    private List<TextView> hintViews = new ArrayList<>();
    private FieldCardListener listener;
    private static final String TAG = FieldView.class.getSimpleName();
    /**
     * One-based positions into cardViews, each of 1 to 13 once, matching the thirteen slots built
     * in the constructor.
     */
    public static final int[] placementOrder = {2, 3, 6, 8, 11, 12, 1, 13, 4, 10, 5, 9, 7};

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_field, this);
        if (!isInEditMode()) {
            lines.add(findViewById(R.id.line1));
            lines.add(findViewById(R.id.line2));
            lines.add(findViewById(R.id.line3));
            for (int i = 0; i < lines.size(); i++) {
                // Rows 1 and 3 start at j=1 and get four slots, row 2 starts at 0 and gets five:
                // indexes 0-3, 4-8 and 9-12.
                for (int j = (i + 1) % 2; j < 5; j++) {
                    View cardLayout = LayoutInflater.from(getContext()).
                            inflate(R.layout.view_field_card, lines.get(i), false);
                    final FieldCardView cardView = cardLayout.findViewById(R.id.card_view);
                    final TextView hintView = cardLayout.findViewById(R.id.hint);
                    hintView.setVisibility(INVISIBLE);
                    cardView.setVisibility(INVISIBLE);
                    lines.get(i).addView(cardLayout);
                    cardView.setAlpha(0.6f);
                    cardViews.add(cardView);
                    hintViews.add(hintView);
                    // Must follow the two adds above, since setCardState finds the hint view
                    // through indexOf in cardViews.
                    setCardState(cardView, FieldCardView.CardState.None);

                    cardView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are ignored before a listener is set or after removeListener.
                            if (listener != null) {
                                listener.accept(cardView);
                            }
                        }
                    });
                }
            }
        }
    }

    public void placeCard(Card card) {
        // Requires a free slot: when all thirteen are filled getNextSlot returns null and setCard
        // throws.
        FieldCardView cardView = getNextSlot();
        cardView.setCard(card);
        // Re-applies the state that setCard just chose so the hint letter shows Filled.
        setCardState(cardView, cardView.state);
        cardView.setVisibility(VISIBLE);
    }

    /**
     * The slot must come from cardViews, or setCardState's indexOf lookup yields -1.
     */
    public void placeCard(Card card, FieldCardView cardView) {
        cardView.setCard(card);
        setCardState(cardView, cardView.state);
        cardView.setVisibility(VISIBLE);
    }

    public FieldCardView getNextSlot() {
        return findFreeSlot();
    }

    /**
     * Visibility is left unchanged, so slots already shown keep displaying the back image.
     */
    public void clearField() {
        for (FieldCardView cardView : cardViews) {
            setCardState(cardView, FieldCardView.CardState.None);
        }
    }

    public FieldCardView findCardView(Card card) {
        for (FieldCardView cardView : cardViews) {
            // Compares by identity, not equals, and returns the first match, or null if none.
            if (cardView.getCard() == card) {
                return cardView;
            }
        }
        return null;
    }

    public List<FieldCardView> getCardViews() {
        return cardViews;
    }

    public void setFieldViewListener(FieldCardListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    public void setCardState(FieldCardView cardView, FieldCardView.CardState state) {
        cardView.state = state;
        // The hint shows the state's first letter, e.g. Highlighted gives H and UnHighlighted
        // gives U.
        hintViews.get(cardViews.indexOf(cardView)).setText(state.toString().charAt(0) + "");

        // force to clear the card
        if (state == FieldCardView.CardState.None) {
            // FieldCardView.setCard(null) shows the back image and sets the state to None again.
            cardView.setCard(null);
        }
    }

    private FieldCardView findFreeSlot() {
        Log.d(TAG, "findAppropriatePlace");

        for (int target : placementOrder) {
            // Subtracting 1 turns the position into an index; position 2 is checked first, so
            // index 1 fills first.
            if (cardViews.get(target - 1).state == FieldCardView.CardState.None) {
                return cardViews.get(target - 1);
            }
        }

        return null;
    }
}
