/*
 * Test helper that works on the same Deck singleton the open game uses, so the cards it returns
 * are the game's own objects and can be compared with what the game holds.
 */
package com.weltadex.juugo.controller;

import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.Card.Suit;
import com.weltadex.juugo.game.Deck;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared deck's own cards, for arranging a round in the game tests; the game must be open.
 */
final class DeckCards {

    private static Deck deck() {
        return Deck.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Draws what is left of the deck, so that the cards in hand are the round's last.
     */
    static void emptyDeck() {
        // Each pass draws one random card, until canPlayMore turns false.
        while (deck().canPlayMore()) {
            deck().drawRandomCard(RuntimeEnvironment.getApplication());
        }
    }

    static Card card(int rank, Suit suit) {
        // Looks the card up in the shared deck by rank and suit.
        return deck().findCard(rank, suit);
    }

    /**
     * Returns a mutable list in the order given, for comparison with a model's card list.
     */
    static List<Card> cards(Card... cards) {
        return new ArrayList<>(Arrays.asList(cards));
    }
}
