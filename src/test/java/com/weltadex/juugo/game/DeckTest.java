/*
 * Tests Deck, the singleton that holds the 40 cards and the rules for taking them. findGroups
 * checks one thrown card against the field for single cards or pairs that make 15 with it,
 * findBestGroup picks among those groups by score, and drawHand and drawRandomCard deal from the
 * cards not yet marked played. Cards come from findCard, so the assertions compare the deck's own
 * objects, and setUp resets the deck because draws and markPlayed change it.
 */
package com.weltadex.juugo.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltadex.juugo.game.Card.Suit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules a take rests on: which field cards make 15 with a throw, and which group is best.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckTest {

    private Deck deck;

    @Before
    public void setUp() {
        deck = Deck.getInstance(RuntimeEnvironment.getApplication());
        deck.reset();
    }

    @Test
    public void findsSinglesAndPairsThatMakeFifteen() {
        Card seven = card(7, Suit.Copas);
        Card tooHigh = card(12, Suit.Bastos); // a 7 needs 8 more
        Combination combination = deck.findGroups(seven,
                cards(card(3, Suit.Oros), card(5, Suit.Bastos), card(1, Suit.Copas), card(7, Suit.Oros), tooHigh));

        // With the thrown 7, the pairs are 3+5 and 1+7, listed in field order; no field card is 8
        // on its own, so singles stays empty.
        assertTrue(combination.valid);
        assertTrue(combination.singles.isEmpty());
        assertEquals(2, combination.pairs.size());
        assertArrayEquals(new Card[] { card(3, Suit.Oros), card(5, Suit.Bastos) }, combination.pairs.get(0));
        assertArrayEquals(new Card[] { card(1, Suit.Copas), card(7, Suit.Oros) }, combination.pairs.get(1));

        // 10 plus the 5 makes 15 by itself, while 10 plus the 4 makes only 14, so the 5 is the
        // only single.
        Combination single = deck.findGroups(card(10, Suit.Espadas), cards(card(5, Suit.Copas), card(4, Suit.Oros)));
        assertTrue(single.valid);
        assertArrayEquals(new Card[] { card(5, Suit.Copas) }, single.singles.get(0));
    }

    @Test
    public void noFifteenIsNotATake() {
        Combination combination = deck.findGroups(card(7, Suit.Copas), cards(card(2, Suit.Oros), card(3, Suit.Bastos)));

        assertFalse(combination.valid);
        // An invalid combination gives null as its best group, so a caller must handle a throw
        // that takes nothing.
        assertNull(deck.findBestGroup(combination));
    }

    @Test
    public void bestGroupScoresMostAndTiesKeepTheFirst() {
        Card seven = card(7, Suit.Copas);
        Combination combination = deck.findGroups(seven,
                cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(1, Suit.Oros), card(7, Suit.Espadas)));
        // 3+5 scores 1+1+1, the ace of Oros with the 7 scores 1+10+1
        assertArrayEquals(new Card[] { card(1, Suit.Oros), card(7, Suit.Espadas) }, deck.findBestGroup(combination));
        // scoreGroupOfPlay counts the thrown card together with the group, which is how the total
        // reaches 12.
        assertEquals(12, Deck.scoreGroupOfPlay(combination, deck.findBestGroup(combination)));

        // 3+5 and 2+6 each score 3, because no Oros card is on the field, so the tie goes to the
        // pair found first.
        Combination tie = deck.findGroups(seven,
                cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(2, Suit.Espadas), card(6, Suit.Copas)));
        assertArrayEquals(new Card[] { card(3, Suit.Bastos), card(5, Suit.Copas) }, deck.findBestGroup(tie));
    }

    @Test
    public void orosCountTheirRankAndTheirAceTen() {
        // An Oros card scores its rank, except the ace, which scores 10 and so still counts below
        // the 12 of Oros; any card of another suit scores 1.
        assertEquals(10, Deck.cardValue(card(1, Suit.Oros)));
        assertEquals(7, Deck.cardValue(card(7, Suit.Oros)));
        assertEquals(12, Deck.cardValue(card(12, Suit.Oros)));
        assertEquals(1, Deck.cardValue(card(12, Suit.Copas)));
        assertEquals(1, Deck.cardValue(card(1, Suit.Bastos)));
        assertEquals(10 + 2 + 1, Deck.scoreGroups(new Card[] { card(1, Suit.Oros), card(2, Suit.Oros), card(6, Suit.Espadas) }));
    }

    @Test
    public void theOpeningFieldHoldsNoFifteen() {
        // The deal is random, so 30 fresh deals are checked, and in each one every field card is
        // tried as a throw against the other three.
        for (int round = 0; round < 30; round++) {
            deck.reset();
            List<Card> field = deck.drawHand(RuntimeEnvironment.getApplication());
            assertEquals(4, field.size());
            for (Card card : field) {
                List<Card> others = new ArrayList<>(field);
                others.remove(card);
                assertFalse(field + " holds a 15", deck.findGroups(card, others).valid);
            }
        }
    }

    @Test
    public void aHandStopsWhenEveryCardLeftWouldMakeFifteen() throws InterruptedException {
        // Every card except the 5 of Copas and the two 10s is marked played, which leaves three
        // cards in which the 5 makes 15 with either 10.
        List<Card> left = cards(card(5, Suit.Copas), card(10, Suit.Copas), card(10, Suit.Espadas));
        for (Suit suit : Suit.values()) {
            for (int rank : new int[] { 1, 2, 3, 4, 5, 6, 7, 10, 11, 12 }) {
                if (!left.contains(card(rank, suit))) {
                    deck.markPlayed(card(rank, suit));
                }
            }
        }

        List<Card> hand = new ArrayList<>();
        // The deal runs on a daemon thread with a 10-second join, so a drawHand that retries
        // forever fails here instead of blocking the run.
        Thread dealing = new Thread(() -> hand.addAll(deck.drawHand(RuntimeEnvironment.getApplication())));
        dealing.setDaemon(true);
        dealing.start();
        dealing.join(10000);
        assertFalse("the deal never ends", dealing.isAlive());

        // the 5 with a 10 makes 15, so the hand holds the 5 alone or the two 10s
        assertTrue(hand.contains(card(5, Suit.Copas)) ? hand.size() == 1 : hand.size() == 2);
        // Whichever way the deal went, cards are left: the two 10s if the 5 was drawn, or the 5 if
        // the 10s were, so canPlayMore stays true.
        assertTrue(deck.canPlayMore());
    }

    @Test
    public void theDeckRunsOutAfterFortyCards() {
        List<Card> drawn = new ArrayList<>();
        // Forty draws empty a fresh deck: canPlayMore is true before each draw, then false, the
        // next draw returns null, and the set size shows no card was dealt twice.
        for (int i = 0; i < 40; i++) {
            assertTrue(deck.canPlayMore());
            drawn.add(deck.drawRandomCard(RuntimeEnvironment.getApplication()));
        }
        assertFalse(deck.canPlayMore());
        assertNull(deck.drawRandomCard(RuntimeEnvironment.getApplication()));
        assertEquals(40, new HashSet<>(drawn).size());
    }

    /**
     * findCard returns the deck's card for a rank and suit, so tests build hands from the same
     * objects the deck deals.
     */
    private Card card(int rank, Suit suit) {
        return deck.findCard(rank, suit);
    }

    private static List<Card> cards(Card... cards) {
        return new ArrayList<>(Arrays.asList(cards));
    }
}
