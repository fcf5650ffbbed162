/*
 * A playing card of the 40-card Spanish deck, identified by rank and suit.
 */
package com.weltadex.juugo.game;

public class Card {

    public int rank;
    public Suit suit;
    public int imageRes;

    public enum Suit {
        Copas, Espadas, Bastos, Oros
    }

    /**
     * Equality ignores imageRes, so any two cards with the same rank and suit match;
     * Deck.markPlayed and Hand.remove rely on this.
     */
    @Override
    public boolean equals(Object o) {
        boolean equalsBool = false;
        if (o instanceof Card) {
            Card that = (Card) o;
            if (that.rank == this.rank && that.suit == this.suit) {
                equalsBool = true;
            }
        }
        return equalsBool;
    }

    @Override
    public String toString() {
        return "(" +  this.rank + ", " + this.suit +  ")";
    }
}
