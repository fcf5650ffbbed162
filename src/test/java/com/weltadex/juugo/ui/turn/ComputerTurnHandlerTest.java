/*
 * Lays out a field in CardDeck and a hand for a new ComputerTurnHandler, runs play, and reads the
 * card it passed to RecordingGame.playCard. The first test checks that the choice between takes
 * goes by the score of each card's best group. The second uses a field where no card reaches 15
 * and checks which card is thrown away.
 */
package com.weltadex.juugo.ui.turn;

import static org.junit.Assert.assertSame;

import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.controller.RecordingGame;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.Card.Suit;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Deck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The computer's choice of the card it throws.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerTurnHandlerTest {

    private RecordingGame game;
    private Deck deck;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(RecordingGame.class).setup().get();
        deck = Deck.getInstance(game);
    }

    @After
    public void tearDown() {
        Singletons.reset();
    }

    @Test
    public void takesWithTheCardWhoseBestTakeScoresMost() {
        // the 10 takes the 5 (2 points); the 4 takes the ace of Oros and the 10 (12 points)
        Card played = play(field(card(5, Suit.Bastos), card(1, Suit.Oros), card(10, Suit.Copas)),
                card(10, Suit.Espadas), card(4, Suit.Copas));

        assertSame(card(4, Suit.Copas), played);
    }

    @Test
    public void withoutATakeKeepsOrosAndAces() {
        Card[] field = field(card(2, Suit.Bastos));

        // With no take, the 11 is thrown while the 12 of Oros is kept; the 3 of Oros goes before
        // the ace and the 7 of Oros; between two aces, the first one is thrown.
        assertSame(card(11, Suit.Espadas), play(field, card(12, Suit.Oros), card(5, Suit.Copas), card(11, Suit.Espadas)));
        assertSame(card(3, Suit.Oros), play(field, card(1, Suit.Copas), card(7, Suit.Oros), card(3, Suit.Oros)));
        assertSame(card(1, Suit.Copas), play(field, card(1, Suit.Copas), card(1, Suit.Bastos)));
    }

    private Card play(Card[] field, Card... hand) {
        // CardDeck is a singleton shared by every call, so it is cleared before the field is laid;
        // game.played is reset so a play that throws nothing returns null.
        CardDeck.getInstance().getCards().clear();
        CardDeck.getInstance().getCards().addAll(Arrays.asList(field));
        ComputerTurnHandler computer = new ComputerTurnHandler(game);
        computer.getHand().getCards().addAll(Arrays.asList(hand));
        game.played = null;
        computer.play();
        return game.played;
    }

    private static Card[] field(Card... cards) {
        return cards;
    }

    private Card card(int rank, Suit suit) {
        return deck.findCard(rank, suit);
    }
}
