package com.weltadex.juugo.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.ui.view.callback.CardFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * A fixed hand of three card slots. dealtCount is the index of the slot last bound, the one that
 * showNextCard shows.
 */
public class SimpleHandView extends LinearLayout implements View.OnClickListener {
	
	private final static String logTag = SimpleHandView.class.getName();
	
	private List<CardView> cardViews = new ArrayList<>();
	private int dealtCount;
	private boolean faceDown;
	private CardFilter handListener;

    public SimpleHandView(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Styled attributes are skipped in the layout editor, so faceDown stays false there.
		if (!isInEditMode()) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Card);
			faceDown = a.getBoolean(R.styleable.Card_faceDown, false);
			a.recycle();
		}
		
		LayoutInflater.from(getContext()).inflate(R.layout.view_simple_hand, this);

		if (!isInEditMode()) {
			cardViews.add(findViewById(R.id.hand1));
			cardViews.add(findViewById(R.id.hand2));
			cardViews.add(findViewById(R.id.hand3));
			
			for (View v : cardViews)
				v.setVisibility(View.INVISIBLE);
			// Only face-up hands get click listeners. A face-down hand never forwards clicks to
			// handListener.
			if (!faceDown)
				for (CardView cv : cardViews)
					cv.setOnClickListener(this);
		}
	}
	
	public void reset() {
		dealtCount = 0;
		for (View v : cardViews)
			v.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Binds a card to this hand (but doesn't show it).
	 * @param card the card to bind
	 * @return CardView the binded {@link CardView}
	 */
	public CardView bindCard(Card card) {
		CardView retval = null;
		if (card != null) {
			// Binds into the first hidden slot, which showNextCard then shows. A bind while all
			// three slots show throws IndexOutOfBoundsException.
			dealtCount = 0;
			while (cardViews.get(dealtCount).getVisibility() == View.VISIBLE)
				dealtCount++;
			retval = cardViews.get(dealtCount);
			retval.setCard(card);
			retval.setVisibility(View.INVISIBLE);
		} else
			Log.d(logTag, "null card view");
		
		return retval;
	}
	
	public void showNextCard() {
		CardView view = cardViews.get(dealtCount);
		view.setVisibility(View.VISIBLE);
		// Sets the same card again once the slot is visible. setFaceDown runs after it, so the
		// face-down state is applied last.
		view.setCard(view.getCard());
		if (faceDown)
			view.setFaceDown();
		dealtCount++;
	}
	
	public void hideCard(View v) {
		if (cardViews.contains(v)) {
			v.setVisibility(View.INVISIBLE);
			// Only views of this hand count. Hiding the same view twice decrements twice.
			dealtCount--;
		}
	}
	
	public CardView findCardView(Card card) {
		CardView retval = null;
		for (CardView cv : cardViews)
			if (cv.getCard().equals(card)) {
				retval = cv;
				break;
			}
		return retval;
	}

	public void setHandListener(CardFilter handListener) {
		this.handListener = handListener;
	}
	
	@Override
	public void onClick(View v) {
		Log.d(logTag, "Card in hand clicked");
		if (handListener != null)
			handListener.matches((CardView)v);
	}

}
