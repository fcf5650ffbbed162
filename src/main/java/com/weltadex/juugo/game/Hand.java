/*
 * Mutable list of cards; getCards returns the live list, and remove drops the first card equal by
 * rank and suit.
 */
package com.weltadex.juugo.game;

import java.util.ArrayList;
import java.util.List;

public class Hand {

    private List<Card> cards = new ArrayList<>();

    public int count() {
        return cards.size();
    }

    public List<Card> getCards() {
        return cards;
    }

    public void add(Card card) {
        cards.add(card);
    }

    public void remove(Card card) {
        cards.remove(card);
    }
}
