/*
 * Subclass whose playCard only records the card, so tests can read which card a player chose.
 */
package com.weltadex.juugo.controller;

import com.weltadex.juugo.game.Card;

/**
 * The game against the computer, keeping the card a turn handler plays instead of throwing it.
 */
public class RecordingGame extends GameController {

    public Card played;

    @Override
    public void playCard(Card card) {
        played = card;
    }
}
