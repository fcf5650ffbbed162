/*
 * Drives the game against the computer through its screens under Robolectric, from the menu button
 * to stored results. `open()` sets the shared `game` and `matchDialog` fields, and every other
 * helper reads through them, so it must run first. `startSeries()` plays the chosen series.
 * `arrange` then swaps the dealt field and hands for a fixed position, so each rule can be traced
 * card by card. Work on the main looper is awaited with `idle`/`await`, which advance simulated
 * time. Stored series are awaited with `awaitStored`, which sleeps in real time because they are
 * written off the main thread.
 */
package com.weltadex.juugo.controller;

import static com.weltadex.juugo.controller.DeckCards.card;
import static com.weltadex.juugo.controller.DeckCards.cards;
import static com.weltadex.juugo.controller.DeckCards.emptyDeck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.CloseableIterator;
import com.weltadex.juugo.R;
import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchGroup;
import com.weltadex.juugo.domain.model.MatchState;
import com.weltadex.juugo.fonts.GameState;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.Card.Suit;
import com.weltadex.juugo.ui.turn.TurnHandler;
import com.weltadex.juugo.ui.view.CardView;
import com.weltadex.juugo.ui.view.FieldCardView;
import com.weltadex.juugo.ui.view.FieldCardView.CardState;
import com.weltadex.juugo.ui.view.SimpleHandView;
import com.weltadex.juugo.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The game against the computer, opened from the menu and played as a user plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerTest {

    /**
     * The application context is shared by PreferenceHelper and GameDatabase, so preferences
     * written here before `open()` are already there when the activity reads them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by `open()`; null until then, so every helper that reads it needs `open()` to have run.
     */
    private GameController game;
    /**
     * The latest dialog right after the game activity is set up, which is the series chooser with
     * its match count buttons, saved list and `jouer` button.
     */
    private Dialog matchDialog;

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so the next test does not start
        // from what `Singletons` held in this one.
        Singletons.reset();
    }

    @Test
    public void aNewSeriesIsStoredAndDealt() {
        // Stored before `open()` so the game picks it up and shows it as the user's name.
        PreferenceHelper.putString(context, "USER_NAME", "Ali");
        open();
        // With no saved series this text is visible; it is hidden once the saved list has rows and
        // shows again when the last row is deleted.
        assertEquals(View.VISIBLE, matchDialog.findViewById(R.id.textView1).getVisibility());

        // Choosing 50 both labels the game screen and becomes the stored series' match count.
        matchDialog.findViewById(R.id.match_50).performClick();
        assertEquals("50", text(game.findViewById(R.id.matches_number)));
        startSeries();

        // A deal puts four cards on the field and three in each hand.
        assertEquals(4, game.fieldModel.count());
        assertEquals(3, game.gameFlow.getPlayer(0).getHand().count());
        assertEquals(3, game.gameFlow.getPlayer(1).getHand().count());
        assertTrue(game.gameFlow.isUserTurn());
        assertEquals("Ali", text(game.userNameView));
        assertEquals("Chibani", text(game.oppoNameView));
        // The new series is written off the main thread, so its row is polled for rather than read
        // at once.
        awaitSeries(1);
        MatchGroup series = series().get(0);
        assertEquals(50, series.getMatchesNumber());
        assertEquals(MatchState.InProgress, series.getMatchState());
        // A sum of zero serves as one check that both scores and `whoStarts` begin at zero.
        assertEquals(0, series.getUserScore() + series.getOppoScore() + series.getWhoStarts());
        assertEquals(ThemeManager.chibaniTheme.id, series.getThemeId());
    }

    @Test
    public void anUnfinishedSeriesOfTheThemeResumes() {
        // Four rows are stored, but only the two Chibani rows still InProgress may be listed. The
        // Kabour row belongs to another theme and the Win row is finished. This one has 3 to 2 of
        // 10 matches, and `whoStarts` is 1, so the computer starts.
        MatchGroup resumed = storeSeries(ThemeManager.chibaniTheme.id, MatchState.InProgress, 3, 2, 10, 1);
        storeSeries(ThemeManager.kabourTheme.id, MatchState.InProgress, 0, 0, 25, 0);
        storeSeries(ThemeManager.chibaniTheme.id, MatchState.Win, 25, 1, 25, 0);
        MatchGroup newest = storeSeries(ThemeManager.chibaniTheme.id, MatchState.InProgress, 5, 6, 25, 0);
        open();

        matchDialog.findViewById(R.id.saved).performClick();
        ListView list = matchDialog.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        // The row stored last is listed first.
        assertEquals(newest.getId(), ((MatchGroup) list.getItemAtPosition(0)).getId());
        assertEquals(View.GONE, matchDialog.findViewById(R.id.textView1).getVisibility());
        assertEquals("Continuer", text(matchDialog.findViewById(R.id.jouer)));

        // With no row picked, `jouer` does nothing and the dialog stays open.
        matchDialog.findViewById(R.id.jouer).performClick();
        assertTrue(matchDialog.isShowing());

        // Position 1 is the older of the two listed rows, the one stored as `resumed`.
        list.performItemClick(null, 1, 1);
        startSeries();
        assertEquals("3", text(game.userScoreView));
        assertEquals("2", text(game.oppoScoreView));
        assertEquals("10", text(game.findViewById(R.id.matches_number)));
        // Its stored `whoStarts` of 1 hands the first turn to the computer.
        assertFalse(game.gameFlow.isUserTurn());

        playRound();
        // The round's outcome is written into the resumed row itself, so its scores must come to
        // equal the live ones.
        awaitStored(() -> {
            MatchGroup stored = find(resumed.getId());
            return stored.getUserScore() == game.userScore && stored.getOppoScore() == game.oppoScore;
        });
        // Still four rows: resuming updates the existing series and adds none.
        assertEquals(4, series().size());
    }

    @Test
    public void aSavedSeriesIsDeletedOnlyOnceConfirmed() {
        storeSeries(ThemeManager.chibaniTheme.id, MatchState.InProgress, 1, 1, 10, 0);
        open();
        matchDialog.findViewById(R.id.saved).performClick();
        ListView list = matchDialog.findViewById(R.id.listView1);
        // A row built by the adapter with no view to recycle; its buttons act on the adapter's
        // data.
        View row = list.getAdapter().getView(0, null, list);

        // Delete swaps the row's content for a confirmation strip; nothing is removed yet.
        row.findViewById(R.id.delete).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.row).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.confirm).getVisibility());
        // "No" restores the row and keeps the series listed.
        row.findViewById(R.id.no).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.row).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        row.findViewById(R.id.delete).performClick();
        row.findViewById(R.id.yes).performClick();
        // "Yes" drops the row from the list at once; the database delete is polled for after the
        // empty text shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, matchDialog.findViewById(R.id.textView1).getVisibility());
        awaitStored(() -> series().isEmpty());
    }

    @Test
    public void aThrowWithoutFifteenLandsOnTheFieldAndTheComputerTakes() {
        openAndDeal();
        arrange(cards(card(2, Suit.Bastos), card(3, Suit.Copas)),
                cards(card(7, Suit.Espadas), card(11, Suit.Bastos)),
                cards(card(12, Suit.Copas), card(11, Suit.Copas)));

        // The 7 makes 2 + 7 = 9, 3 + 7 = 10 and 2 + 3 + 7 = 12, so no group reaches 15 and the 7
        // stays on the field.
        tap(card(7, Suit.Espadas));
        // Waiting for the user's turn lets the computer's reply run first.
        awaitUserTurn();

        // the computer's 12 takes the 3
        assertEquals(cards(card(2, Suit.Bastos), card(7, Suit.Espadas)), game.fieldModel.getCards());
        assertEquals(View.VISIBLE, game.fieldView.findCardView(card(7, Suit.Espadas)).getVisibility());
        assertEquals(cards(card(11, Suit.Bastos)), game.gameFlow.getPlayer(0).getHand().getCards());
        assertEquals(cards(card(11, Suit.Copas)), game.gameFlow.getPlayer(1).getHand().getCards());
        assertEquals(0, game.userMatchPoints);
        assertEquals(2, game.oppoMatchPoints);
    }

    @Test
    public void aTakeOfOneGroupIsCollectedAndScoredForTheTaker() {
        openAndDeal();
        arrange(cards(card(5, Suit.Copas), card(2, Suit.Bastos)),
                cards(card(10, Suit.Oros), card(11, Suit.Bastos)),
                cards(card(12, Suit.Copas), card(11, Suit.Copas)));

        // 10 + 5 = 15 takes the 5. The computer's 12 then makes 12 + 2 = 14, so the 12 lands
        // beside the 2.
        tap(card(10, Suit.Oros));
        awaitUserTurn();

        assertEquals(cards(card(2, Suit.Bastos), card(12, Suit.Copas)), game.fieldModel.getCards());
        assertEquals(11, game.userMatchPoints);
        assertEquals(0, game.oppoMatchPoints);
    }

    @Test
    public void groupsThatScoreDifferentlyWaitForTheUsersPick() {
        openAndDeal();
        // The 7 makes 15 with either 1 + 7 or 3 + 5. The two groups score differently, so nothing
        // is taken until the user picks.
        arrange(cards(card(1, Suit.Oros), card(7, Suit.Espadas), card(3, Suit.Bastos), card(5, Suit.Copas)),
                cards(card(7, Suit.Copas), card(11, Suit.Bastos)),
                cards(card(11, Suit.Copas), card(1, Suit.Copas)));

        tap(card(7, Suit.Copas));
        // Time for the game to find both groups and highlight every card in them, in field order.
        idle(1000);
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(CardState.Highlighted, stateOf(slot));
        }
        assertEquals(4, game.fieldModel.count());

        // 7 + 3 needs a 5: the ace and the 7 can no longer make 15
        pick(card(3, Suit.Bastos));
        assertEquals(CardState.Selected, state(card(3, Suit.Bastos)));
        assertEquals(CardState.UnHighlighted, state(card(1, Suit.Oros)));
        assertEquals(CardState.UnHighlighted, state(card(7, Suit.Espadas)));
        assertEquals(CardState.Highlighted, state(card(5, Suit.Copas)));

        // Picking the selected card again undoes the pick and brings back all the highlights.
        pick(card(3, Suit.Bastos));
        assertEquals(CardState.Highlighted, state(card(1, Suit.Oros)));
        assertEquals(CardState.Highlighted, state(card(3, Suit.Bastos)));

        pick(card(1, Suit.Oros));
        // Completing the 1 + 7 group takes it. The computer's 11 finds no 15 with the 3 and 5 (11
        // + 3 = 14) and lands.
        pick(card(7, Suit.Espadas));
        awaitUserTurn();
        assertEquals(cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(11, Suit.Copas)), game.fieldModel.getCards());
        assertEquals(12, game.userMatchPoints);
    }

    @Test
    public void groupsThatScoreAlikeAreTakenByThemselves() {
        openAndDeal();
        // The 7 makes 15 with 3 + 5 and with 2 + 6. These score alike, so the game takes the first
        // group, 3 + 5, without asking. The computer's 12 then finds no 15 with 2 or 6 and lands.
        arrange(cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(2, Suit.Espadas), card(6, Suit.Copas)),
                cards(card(7, Suit.Copas), card(11, Suit.Bastos)),
                cards(card(12, Suit.Copas), card(11, Suit.Copas)));

        tap(card(7, Suit.Copas));
        awaitUserTurn();

        assertEquals(cards(card(2, Suit.Espadas), card(6, Suit.Copas), card(12, Suit.Copas)), game.fieldModel.getCards());
    }

    @Test
    public void autoCollectTakesTheBestGroup() {
        // With AUTO_COLLECT on, the same choice as in the picking test is settled by the game: it
        // takes 1 + 7 for the same 12 points.
        PreferenceHelper.putBoolean(context, "AUTO_COLLECT", true);
        openAndDeal();
        arrange(cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(1, Suit.Oros), card(7, Suit.Espadas)),
                cards(card(7, Suit.Copas), card(11, Suit.Bastos)),
                cards(card(11, Suit.Copas), card(1, Suit.Copas)));

        tap(card(7, Suit.Copas));
        awaitUserTurn();

        assertEquals(cards(card(3, Suit.Bastos), card(5, Suit.Copas), card(11, Suit.Copas)), game.fieldModel.getCards());
        assertEquals(12, game.userMatchPoints);
    }

    @Test
    public void whenTheSecondHandIsEmptyThreeMoreCardsAreDealtToEach() {
        openAndDeal();
        // The 11 makes 13, 14 or 16 with the 2 and 3, so it lands. The computer's 7 also finds no
        // 15 and lands, which leaves four field cards and both hands empty.
        arrange(cards(card(2, Suit.Bastos), card(3, Suit.Copas)),
                cards(card(11, Suit.Bastos)),
                cards(card(7, Suit.Copas)));

        tap(card(11, Suit.Bastos));
        // The hand count is part of the condition because the turn can be the user's before the
        // new three cards are in hand.
        await(() -> game.gameFlow.getState() == GameState.UserTurn && game.gameFlow.getPlayer(0).getHand().count() == 3);

        assertEquals(3, game.gameFlow.getPlayer(1).getHand().count());
        assertEquals(4, game.fieldModel.count());
    }

    @Test
    public void theFieldLeftAtTheEndGoesToTheLastTakerAndTheRoundEnds() {
        playLastTurn();

        assertEquals(GameState.End, game.gameFlow.getState());
        // The 10 takes the 5, and the computer's 2 finds no 15 with 3 and 4. As the last taker,
        // the user is then given 3, 4 and 2.
        assertEquals(10 + 1 + 1 + 1 + 2, game.userMatchPoints);
        assertEquals(0, game.oppoMatchPoints);
        for (FieldCardView cardView : game.fieldView.getCardViews()) {
            assertTrue(cardView.getVisibility() != View.VISIBLE);
        }
        // The end of the round opens the result dialog.
        assertTrue(game.opponentDialog.isShowing());
    }

    @Test
    public void theResultShowsAndTheWinnerStartsTheNextRound() {
        playLastTurn();

        assertEquals("Vous avez gagné !", text(game.opponentDialog.findViewById(R.id.title)));
        assertEquals(R.drawable.border_gold_top_rounded,
                shadowOf(game.opponentDialog.findViewById(R.id.top_bar).getBackground()).getCreatedFromResId());
        assertEquals("1", text(game.userScoreView));
        // Time for the computer's chat line to appear; it comes from the losing messages because
        // the computer lost.
        idle(1500);
        assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.lose_chat_messages))
                .contains(text(game.opponentDialog.findViewById(R.id.oppo_msg))));
        awaitStored(() -> series().get(0).getUserScore() == 1);

        // "Yes" starts the next round: the user, as winner, plays first, with a fresh hand of
        // three and round points back at zero.
        game.opponentDialog.getYesButton().performClick();
        await(() -> game.gameFlow.getState() == GameState.UserTurn);
        assertFalse(game.opponentDialog.isShowing());
        assertEquals(3, game.gameFlow.getPlayer(0).getHand().count());
        assertEquals(0, game.userMatchPoints);
    }

    @Test
    public void pointsDecideTheResultAndWhoStartsNext() {
        // GOLD starts at 100 so that a losing round's negative change has room to show.
        PreferenceHelper.putInt(context, "GOLD", 100);
        openAndDeal();
        int[][] points = { { 40, 60 }, { 50, 50 }, { 60, 40 } };
        MatchState[] results = { MatchState.Lose, MatchState.Draw, MatchState.Win };
        // The winner starts next: the computer (1) after a loss, the user (0) after a win, and the
        // user after a draw too.
        int[] starts = { 1, 0, 0 };
        int[] bars = { R.drawable.border_holo_red_top_rounded, R.drawable.border_gold_top_rounded,
                R.drawable.border_gold_top_rounded };
        for (int i = 0; i < points.length; i++) {
            game.userMatchPoints = points[i][0];
            game.oppoMatchPoints = points[i][1];
            // `finishRound` is called directly, three times on the same game, using only the
            // points set just above.
            game.finishRound();
            assertEquals(results[i], game.match.getMatchResult());
            assertEquals(starts[i], game.whoStarts);
            assertEquals(bars[i], shadowOf(game.opponentDialog.findViewById(R.id.top_bar).getBackground())
                    .getCreatedFromResId());
        }
        // A loss and a win give one point each; the draw counts for neither side.
        assertEquals(1, game.userScore);
        assertEquals(1, game.oppoScore);
        // each round adds half its point difference: -10, 0, +10
        assertEquals(100, PreferenceHelper.getInt(context, "GOLD"));
    }

    @Test
    public void aCardDealtAfterAHiddenOneTakesItsSlot() {
        openAndDeal();
        SimpleHandView hand = game.playerHand;
        View first = hand.findViewById(R.id.hand1);
        Card second = ((CardView) hand.findViewById(R.id.hand2)).getCard();
        Card third = ((CardView) hand.findViewById(R.id.hand3)).getCard();
        // The hidden first card leaves slot `hand1` free.
        hand.hideCard(first);

        Card dealt = game.deckModel.drawRandomCard(game);
        // `bindCard` puts the new card in the free slot and returns that slot's view.
        assertEquals(first, hand.bindCard(dealt));
        // Showing the next card must make the dealt card visible without hiding the two cards
        // already shown.
        hand.showNextCard();
        for (Card card : Arrays.asList(dealt, second, third)) {
            assertEquals(View.VISIBLE, hand.findCardView(card).getVisibility());
        }
    }

    @Test
    public void reachingTheCountEndsTheSeriesAndRejouerStartsANewOne() {
        // At 9 to 4 of 10, one more won round reaches the count and ends the series.
        storeSeries(ThemeManager.chibaniTheme.id, MatchState.InProgress, 9, 4, 10, 0);
        open();
        matchDialog.findViewById(R.id.saved).performClick();
        ListView list = matchDialog.findViewById(R.id.listView1);
        list.performItemClick(null, 0, 0);
        startSeries();
        playLastTurnOfDealtRound();

        // When the series is over, the yes button reads "Rejouer" instead of going on to another
        // round.
        assertEquals("Rejouer", text(game.opponentDialog.getYesButton()));
        awaitStored(() -> series().get(0).getMatchState() == MatchState.Win);

        game.opponentDialog.getYesButton().performClick();
        // "Rejouer" opens a new series dialog instead of showing the first one again.
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(matchDialog, next);
        assertTrue(next.isShowing());
        assertEquals("0", text(game.userScoreView));
        next.findViewById(R.id.jouer).performClick();
        // Playing from the new dialog stores a second series, while the finished one stays stored
        // as Win.
        awaitStored(() -> series().size() == 2);
        assertEquals(MatchState.InProgress, series().get(1).getMatchState());
    }

    @Test
    public void theRoundStoresItsMatchMovesAndTakenOros() {
        playLastTurn();

        ((CheckBox) game.opponentDialog.findViewById(R.id.checkBox1)).setChecked(true);
        assertEquals("Match 1", text(game.opponentDialog.findViewById(R.id.match_title)));
        game.opponentDialog.getYesButton().performClick();

        CloseableIterator<Match> matches = GameDatabase.getInstance(context).getMatchIterator();
        Match match = matches.next();
        assertFalse(matches.hasNext());
        assertEquals("Match 1", match.getTitle());
        assertEquals(MatchState.Win, match.getMatchResult());
        assertEquals(0, match.getWhoStarts());
        assertEquals("Ordinateur", match.getOppo().getName());
        // six draws of the deal, then the user's throw and the computer's
        assertEquals(8, match.getMoves().size());
        // The 10 of Oros counts once; no ace of Oros was in play, so CARD_1 stays 0.
        assertEquals(1, PreferenceHelper.getInt(context, "CARD_10"));
        assertEquals(0, PreferenceHelper.getInt(context, "CARD_1"));
        // GOLD starts unset here and gains half the 15 to 0 difference in integer division: 15 / 2
        // = 7.
        assertEquals(15 / 2, PreferenceHelper.getInt(context, "GOLD"));
    }

    @Test
    public void theResultsNoButtonReturnsToTheMenu() {
        playLastTurn();

        game.opponentDialog.findViewById(R.id.no).performClick();

        // The started activity is recorded by the shadow, not launched, so its intent can be
        // inspected.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP sends the user back to the existing menu instead of stacking
        // another one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(game.isFinishing());
    }

    // ---- a round set up card by card ----

    /**
     * The user holds the 10 of Oros and the computer the 2 of Oros, their last cards; the deck is
     * empty. The user takes the 5 with the 10, the computer throws, and the field goes to the user.
     */
    private void playLastTurn() {
        openAndDeal();
        playLastTurnOfDealtRound();
    }

    /**
     * Split out so that a resumed series, which needs its own opening steps, can end its round the
     * same way.
     */
    private void playLastTurnOfDealtRound() {
        arrange(cards(card(5, Suit.Copas), card(3, Suit.Bastos), card(4, Suit.Espadas)),
                cards(card(10, Suit.Oros)),
                cards(card(2, Suit.Oros)));
        // The deck is emptied after `arrange`, so the round can end once both last cards are
        // played.
        emptyDeck();
        tap(card(10, Suit.Oros));
        // The round has ended once its result dialog shows.
        await(() -> game.opponentDialog.isShowing());
    }

    private void open() {
        // `setupActivity` runs the menu through its full lifecycle before the button is clicked.
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(R.id.play_cpu).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building the game from the menu's own intent gives it exactly what the menu sent.
        game = Robolectric.buildActivity(GameController.class, intent).setup().get();
        matchDialog = ShadowDialog.getLatestDialog();
        assertTrue(matchDialog.isShowing());
    }

    private void startSeries() {
        matchDialog.findViewById(R.id.jouer).performClick();
        assertFalse(matchDialog.isShowing());
        // Either state is accepted, since a resumed series may let the computer move first.
        await(() -> game.gameFlow.getState() == GameState.UserTurn || game.gameFlow.getState() == GameState.Computing);
    }

    private void openAndDeal() {
        open();
        startSeries();
    }

    /**
     * Replaces the dealt field and hands; the user is to play.
     */
    private void arrange(List<Card> field, List<Card> user, List<Card> computer) {
        // Every field slot is reset and hidden first, so no card left from the deal stays drawn.
        for (FieldCardView cardView : game.fieldView.getCardViews()) {
            game.fieldView.setCardState(cardView, CardState.None);
            cardView.setVisibility(View.INVISIBLE);
        }
        game.fieldModel.getCards().clear();
        for (Card card : field) {
            game.fieldModel.add(card);
            game.fieldView.placeCard(card);
        }
        hand(game.playerHand, game.gameFlow.getPlayer(0), user);
        hand(game.opponentHand, game.gameFlow.getPlayer(1), computer);
        for (List<Card> cards : Arrays.asList(field, user, computer)) {
            for (Card card : cards) {
                game.deckModel.markPlayed(card);
            }
        }
        // Only valid right after a deal where the user starts, as in every new series here.
        assertTrue(game.gameFlow.isUserTurn());
    }

    private void hand(SimpleHandView view, TurnHandler player, List<Card> cards) {
        // All three slots are hidden before `reset`, so a hand of one or two cards shows only
        // those.
        for (int id : new int[] { R.id.hand1, R.id.hand2, R.id.hand3 }) {
            view.findViewById(id).setVisibility(View.INVISIBLE);
        }
        // The hand view is reset before any card is bound, so binding starts from `hand1` again.
        view.reset();
        player.getHand().getCards().clear();
        for (Card card : cards) {
            player.getHand().add(card);
            view.bindCard(card);
            view.showNextCard();
        }
    }

    /**
     * Plays every turn of the user with its first card, and picks field cards when asked, until
     * the round's result shows.
     */
    private void playRound() {
        // Up to 600 steps of 500 ms of simulated time, ending as soon as the result dialog shows.
        for (int i = 0; i < 600 && !game.opponentDialog.isShowing(); i++) {
            idle(500);
            if (!game.gameFlow.isUserTurn()) {
                continue;
            }
            boolean picked = false;
            // A highlighted field card means the game is waiting for a pick, so the first one is
            // clicked instead of throwing.
            for (FieldCardView cardView : game.fieldView.getCardViews()) {
                if (cardView.state == CardState.Highlighted) {
                    cardView.performClick();
                    picked = true;
                    break;
                }
            }
            List<Card> hand = game.gameFlow.getPlayer(0).getHand().getCards();
            // A card is thrown only when no pick was made in this pass and the state is exactly
            // UserTurn.
            if (!picked && game.gameFlow.getState() == GameState.UserTurn) {
                tap(hand.get(0));
            }
        }
        assertTrue(game.opponentDialog.isShowing());
    }

    private void awaitUserTurn() {
        // Running queued work first avoids reading a UserTurn left over from before the tap.
        idle(100);
        await(() -> game.gameFlow.getState() == GameState.UserTurn);
    }

    private void tap(Card card) {
        game.playerHand.findCardView(card).performClick();
        // A short idle lets the click's immediate effects run before the caller checks them.
        idle(100);
    }

    private void pick(Card card) {
        game.fieldView.findCardView(card).performClick();
        idle(100);
    }

    private CardState state(Card card) {
        return game.fieldView.findCardView(card).state;
    }

    /**
     * The state of a slot in the order the field fills.
     */
    private CardState stateOf(int slot) {
        // `placementOrder` holds 1-based slot numbers, hence the minus one when indexing the card
        // views.
        return game.fieldView.getCardViews().get(com.weltadex.juugo.ui.view.FieldView.placementOrder[slot] - 1).state;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    // ---- waiting for the looper and the database ----

    private static void idle(long millis) {
        // Advances Robolectric's clock on the main looper and runs every post that falls due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void await(BooleanSupplier condition) {
        // At most 300 idles of 100 ms, 30 s of simulated time; the final assert fails the test if
        // the condition never holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Series are written on a thread of their own.
     */
    private static void awaitStored(BooleanSupplier condition) {
        // At most 250 sleeps of 20 ms, about 5 s of real time. The looper is not idled here,
        // because the write happens on another thread.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure, so the test fails instead of carrying
                // on early.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitSeries(int count) {
        awaitStored(() -> series().size() == count);
    }

    private MatchGroup storeSeries(int themeId, MatchState state, int userScore, int oppoScore, int matchesNumber, int whoStarts) {
        MatchGroup series = new MatchGroup();
        series.setThemeId(themeId);
        series.setMatchState(state);
        series.setUserScore(userScore);
        series.setOppoScore(oppoScore);
        series.setMatchesNumber(matchesNumber);
        series.setWhoStarts(whoStarts);
        // Written straight to the database before `open()`, so the dialog's saved list already
        // sees it; its id is read later to find the row.
        GameDatabase.getInstance(context).addMatchGroup(series);
        return series;
    }

    private List<MatchGroup> series() {
        List<MatchGroup> all = new ArrayList<>();
        // Reads every stored series in iteration order; the tests treat index 0 as the first
        // series stored.
        CloseableIterator<MatchGroup> iterator = GameDatabase.getInstance(context).getMatchGroupIterator();
        while (iterator.hasNext()) {
            all.add(iterator.next());
        }
        return all;
    }

    private MatchGroup find(long id) {
        for (MatchGroup series : series()) {
            if (series.getId() == id) {
                return series;
            }
        }
        // Fails the test when no stored series has that id.
        throw new AssertionError("no series " + id);
    }
}
