/*
 * Lazily created shared field. getInstance creates the field on first use, while newInstance
 * always replaces it, so references obtained before a newInstance call keep pointing at the old
 * field.
 */
package com.weltadex.juugo.game;

/**
 * The cards lying on the field, shared by the screen and the turn handlers.
 */
public class CardDeck extends Hand {

    private static CardDeck instance;

    private CardDeck() { }

    public static CardDeck getInstance() {
        if ( instance == null ) {
            instance = new CardDeck();
        }
        return instance;
    }

    /**
     * An empty field that becomes the shared one.
     */
    public static CardDeck newInstance() {
        instance = new CardDeck();
        return instance;
    }
}
