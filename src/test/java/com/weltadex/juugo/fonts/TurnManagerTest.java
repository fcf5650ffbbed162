/*
 * Drives TurnManager with a RecordingGame, so the computer's move is recorded instead of played
 * out. startGame takes the index of the first player: player 0 is the user's ReplayTurnHandler and
 * player 1 is the ComputerTurnHandler. nextTurn swaps the current player and, outside
 * Distributing, sets Computing or UserTurn to match the new player. advanceTurnDelayed posts the
 * next move on the main looper, and the tests run it by idling the looper for 100 ms.
 */
package com.weltadex.juugo.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.controller.RecordingGame;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Deck;
import com.weltadex.juugo.ui.turn.ComputerTurnHandler;
import com.weltadex.juugo.ui.turn.ReplayTurnHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Turn order against the computer, and the End state that closes a round.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnManagerTest {

    private RecordingGame game;
    private TurnManager turns;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(RecordingGame.class).setup().get();
        turns = TurnManager.getInstance(game);
    }

    @After
    public void tearDown() {
        Singletons.reset();
    }

    @Test
    public void turnsAlternateAndSetWhoseTurnItIs() {
        // startGame(1) gives the computer the first turn, and the round begins in Distributing.
        turns.startGame(1);
        assertTrue(turns.getPlayer(0) instanceof ReplayTurnHandler);
        assertTrue(turns.getPlayer(1) instanceof ComputerTurnHandler);
        assertSame(turns.getPlayer(1), turns.getCurrentPlayer());
        assertFalse(turns.isUserTurn());

        // while dealing, the turn passes and the state stays
        turns.nextTurn();
        assertTrue(turns.isUserTurn());
        assertEquals(GameState.Distributing, turns.getState());

        // Once the state has left Distributing, every nextTurn sets the state from the new current
        // player.
        turns.setState(GameState.UserTurn);
        turns.nextTurn();
        assertSame(turns.getPlayer(1), turns.getCurrentPlayer());
        assertEquals(GameState.Computing, turns.getState());
        turns.nextTurn();
        assertEquals(GameState.UserTurn, turns.getState());
    }

    @Test
    public void theNextPlayerIsAskedToPlay() {
        turns.startGame(0);
        turns.setState(GameState.UserTurn);
        // The computer gets one known card, and clearing the field leaves it nothing to take, so
        // that card must be the one it plays.
        Card card = Deck.getInstance(game).findCard(5, Card.Suit.Copas);
        CardDeck.getInstance().getCards().clear();
        turns.getPlayer(1).getHand().add(card);

        turns.advanceTurnDelayed();
        // idleFor runs the delayed post; the 100 ms covers the delay used by advanceTurnDelayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(GameState.Computing, turns.getState());
        assertSame(card, game.played);
    }

    @Test
    public void endHoldsUntilTheNextRound() {
        turns.startGame(0);
        turns.setState(GameState.UserTurn);
        // End is entered from UserTurn; after that, setState, nextTurn and the delayed advance all
        // leave the state at End, and no card is played.
        turns.setState(GameState.End);

        turns.setState(GameState.UserTurn);
        turns.nextTurn();
        turns.advanceTurnDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(GameState.End, turns.getState());
        assertNull(game.played);

        // reset starts a new round in Distributing with a current player already chosen.
        turns.reset();
        assertEquals(GameState.Distributing, turns.getState());
        assertNotNull(turns.getCurrentPlayer());
    }
}
