/*
 * Holds the state and views that the computer and Bluetooth game screens share, plus the steps a
 * round is built from. Subclasses supply playCard, handleMessage and onCardSelected, and override
 * the empty round hooks. onCreate fetches the database and TurnManager singletons. A subclass then
 * sets winDialogLayout, calls bindViews, and starts a round with resetBoard and dealCards. Moves
 * gathered with addMove after setMatch are written only by saveMatch, which adds the match before
 * its moves. The turn-dependent getters and addPoints all ask gameFlow.isUserTurn, so they follow
 * whichever side TurnManager says is playing at the moment of the call.
 */
package com.weltadex.juugo.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchGroup;
import com.weltadex.juugo.domain.model.Move;
import com.weltadex.juugo.fonts.TurnManager;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Combination;
import com.weltadex.juugo.game.Deck;
import com.weltadex.juugo.ui.dialog.OpponentDialog;
import com.weltadex.juugo.ui.turn.TurnHandler;
import com.weltadex.juugo.ui.view.DeckView;
import com.weltadex.juugo.ui.view.FieldCardView;
import com.weltadex.juugo.ui.view.FieldView;
import com.weltadex.juugo.ui.view.SimpleHandView;
import com.weltadex.juugo.ui.view.callback.FieldCardListener;
import com.weltadex.juugo.util.BorderColorHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The board both game screens share: the views of controller_game and controller_game_bluetooth,
 * the deck and field models, the scores and the round's match. Index 0 of gameFlow is the user.
 */
public abstract class BaseGameController extends BaseActivity implements FieldCardListener {

    private static final String TAG = BaseGameController.class.getSimpleName();

    /**
     * Obtained in onCreate and disposed in finish, so every other method runs between those two
     * points.
     */
    protected TurnManager gameFlow;
    /**
     * GameDatabase singleton; it receives the match group, the matches and their moves.
     */
    protected GameDatabase matchRepository;
    protected OpponentDialog opponentDialog;
    /**
     * Set by each screen before bindViews(), which builds opponentDialog from it.
     */
    protected int winDialogLayout;
    /**
     * deckModel and fieldModel are never assigned in this class; resetBoard and dealCards use both
     * without a null check, so a subclass must set them before either runs.
     */
    protected Deck deckModel;
    /**
     * The cards lying on the field.
     */
    protected CardDeck fieldModel;
    protected Match match;
    /**
     * setScores copies the series scores into this group, but only persistMatchGroup writes it, so
     * call setScores first for the stored group to match the screen.
     */
    protected MatchGroup matchGroup = new MatchGroup();
    protected int whoStarts;
    protected int matchesNumber;
    /**
     * userScore and oppoScore count rounds won in the series and feed the score views.
     * userMatchPoints and oppoMatchPoints are the current round's points: resetBoard sets them to
     * 0 and addPoints raises them.
     */
    protected int userScore;
    protected int oppoScore;
    protected int userMatchPoints;
    protected int oppoMatchPoints;
    /**
     * True when the user made the latest take, so the field left at the end goes to the user.
     */
    protected boolean userTookLast;
    protected boolean dealer;
    protected TurnHandler userHandler;
    protected TurnHandler oppoHandler;

    protected FieldView fieldView;
    protected DeckView deckView;
    protected SimpleHandView playerHand;
    protected SimpleHandView opponentHand;
    protected ImageView handStub;
    protected ImageView oppoHandStub;
    protected ImageView deckStub;
    protected ImageView userAvatar;
    protected ImageView oppoAvatar;
    protected ImageView userWanCards;
    protected ImageView oppoWanCards;
    protected TextView userNameView;
    protected TextView oppoNameView;
    protected TextView userScoreView;
    protected TextView oppoScoreView;

    /**
     * Only read and written through isBusy and setBusy; nothing in this class checks it.
     */
    private boolean busy;
    /**
     * Moves of the current match, buffered in memory until saveMatch writes them; setMatch and
     * saveMatch both empty it.
     */
    private List<Move> moves = new ArrayList<Move>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // returnToMenu starts activityClass, so both game screens go back to the menu activity.
        activityClass = Main.class;
        matchRepository = GameDatabase.getInstance(this);
        gameFlow = TurnManager.getInstance(this);
    }

    /**
     * Must run after the subclass's setContentView, since the ids come from its layout, and after
     * winDialogLayout is set, since the dialog is inflated from it. The dialog's yes button leads
     * to startNextRound; its no button leads to onDialogClosed, which by default returns to the
     * menu.
     */
    protected void bindViews() {
        fieldView = findViewById(R.id.field);
        deckView = findViewById(R.id.deck);
        playerHand = findViewById(R.id.hand_user);
        opponentHand = findViewById(R.id.hand_oppo);
        handStub = findViewById(R.id.stub_handView);
        oppoHandStub = findViewById(R.id.stub_handView_opponent);
        deckStub = findViewById(R.id.stub_deckView);
        userAvatar = findViewById(R.id.avatar_user);
        oppoAvatar = findViewById(R.id.avatar_oppo);
        userWanCards = findViewById(R.id.wan_cards_user);
        oppoWanCards = findViewById(R.id.wan_cards_oppo);
        userNameView = findViewById(R.id.name_user);
        oppoNameView = findViewById(R.id.name_oppo);
        userScoreView = findViewById(R.id.score_user);
        oppoScoreView = findViewById(R.id.score_oppo);
        // Taps on field cards come back to this controller through FieldCardListener.
        fieldView.setFieldViewListener(this);

        opponentDialog = new OpponentDialog(this);
        opponentDialog.setContentView(winDialogLayout);
        opponentDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextRound();
            }
        });
        opponentDialog.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogClosed();
            }
        });
    }

    /**
     * Back to the start of a round: empty field, hands and stubs, a full deck, no points, and the
     * flow waiting to deal.
     */
    protected void resetBoard() {
        fieldView.clearField();
        // Every card view left in the field view is hidden and its hint removed, so the next deal
        // starts from blank slots.
        for (FieldCardView cardView : fieldView.getCardViews()) {
            cardView.hideHint();
            cardView.setVisibility(View.INVISIBLE);
        }
        // The field model is emptied separately from the view; clearing only one would leave the
        // model and the view disagreeing about the field.
        fieldModel.getCards().clear();
        playerHand.reset();
        opponentHand.reset();
        deckModel.reset();
        deckView.setVisibility(View.VISIBLE);
        // Undoes any offsets, scale or alpha from the last round's flights before the stubs are
        // reused.
        resetHandStub();
        deckStub.setVisibility(View.INVISIBLE);
        userMatchPoints = 0;
        oppoMatchPoints = 0;
        // The flow is reset last, once the board is back in its opening state.
        gameFlow.reset();
    }

    /**
     * The four opening cards of the field.
     */
    protected void dealCards() {
        // Each card from drawHand goes into the model and then onto the view in the same order, so
        // the field model and view stay aligned.
        for (Card card : deckModel.drawHand(this)) {
            fieldModel.add(card);
            fieldView.placeCard(card);
        }
    }

    /**
     * Updates the fields, the three counters on screen and matchGroup, but writes nothing to the
     * database. For example, setScores(3, 1, 10) shows "3", "1" and "10".
     */
    protected void setScores(int userScore, int oppoScore, int matchesNumber) {
        this.userScore = userScore;
        this.oppoScore = oppoScore;
        this.matchesNumber = matchesNumber;
        userScoreView.setText(userScore + "");
        oppoScoreView.setText(oppoScore + "");
        ((TextView) findViewById(R.id.matches_number)).setText(matchesNumber + "");
        matchGroup.setUserScore(userScore);
        matchGroup.setOppoScore(oppoScore);
    }

    protected void persistMatchGroup() {
        matchRepository.updateMatchGroup(matchGroup);
    }

    /**
     * Starting a new match drops any moves of the previous one that were never saved.
     */
    protected void setMatch(Match match) {
        this.match = match;
        moves.clear();
    }

    protected void addMove(Move move) {
        moves.add(move);
    }

    /**
     * Stores the round's match under the given title, then its moves. The result dialog's check
     * box is cleared unless keepCheckBox is set.
     */
    protected void saveMatch(String title, boolean keepCheckBox) {
        // match must have been set through setMatch. The title is set before addMatch so that it
        // is stored with the row.
        match.setTitle(title);
        matchRepository.addMatch(match);
        for (Move move : moves) {
            matchRepository.addMove(move);
        }
        // Emptying the buffer keeps a second saveMatch on the same match from storing the moves
        // twice.
        moves.clear();
        if (!keepCheckBox) {
            opponentDialog.resetCheckBox();
        }
    }

    /**
     * The avatar of the side whose turn it is gets the gold border.
     */
    public void updateTurnIndicator() {
        int active = getResources().getColor(R.color.yellow_goldenrodColor);
        int idle = getResources().getColor(R.color.white);
        boolean userTurn = gameFlow.isUserTurn();
        BorderColorHelper.setBorderColor(userAvatar, userTurn ? active : idle);
        BorderColorHelper.setBorderColor(oppoAvatar, userTurn ? idle : active);
    }

    /**
     * These getters decide by the turn at the moment of the call; a value taken before the turn
     * switches keeps pointing at the previous side.
     */
    protected SimpleHandView getActiveHand() {
        return gameFlow.isUserTurn() ? playerHand : opponentHand;
    }

    protected ImageView getActiveHandStub() {
        return gameFlow.isUserTurn() ? handStub : oppoHandStub;
    }

    protected ImageView getInactiveHandStub() {
        return gameFlow.isUserTurn() ? oppoHandStub : handStub;
    }

    /**
     * The won-cards pile of the side whose turn it is.
     */
    protected ImageView getActiveWanCards() {
        return gameFlow.isUserTurn() ? userWanCards : oppoWanCards;
    }

    /**
     * Puts both hand stubs back to hidden, unshifted, unscaled and opaque, so that alignStub and
     * later animations start from a known state.
     */
    protected void resetHandStub() {
        for (ImageView stub : new ImageView[] { handStub, oppoHandStub }) {
            stub.setVisibility(View.INVISIBLE);
            stub.setTranslationX(0);
            stub.setTranslationY(0);
            stub.setScaleX(1);
            stub.setScaleY(1);
            stub.setAlpha(1f);
        }
    }

    /**
     * Lays the stub over the view, with its size, so that a flight starts from the view.
     */
    protected void alignStub(ImageView stub, View view) {
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        // The offset is worked out from screen positions. With the view at x=300, the stub's
        // parent at x=20 and the stub's left at 40, translationX is 300-20-40=240, so the stub's
        // left edge lands at 20+40+240=300.
        view.getLocationOnScreen(viewLocation);
        ((View) stub.getParent()).getLocationOnScreen(parentLocation);
        ViewGroup.LayoutParams params = stub.getLayoutParams();
        // The stub takes the view's size so that it covers it exactly.
        params.width = view.getWidth();
        params.height = view.getHeight();
        stub.setLayoutParams(params);
        stub.setTranslationX(viewLocation[0] - parentLocation[0] - stub.getLeft());
        stub.setTranslationY(viewLocation[1] - parentLocation[1] - stub.getTop());
        // A scale left from an earlier flight would otherwise make the stub start smaller than the
        // view.
        stub.setScaleX(1);
        stub.setScaleY(1);
    }

    /**
     * Lights the field cards of every group of the throw, undoing the dimming of a partial sum.
     */
    protected void highlightGroups(Combination combination) {
        for (Card[] group : combination.getAllGroups()) {
            highlightCards(group);
        }
    }

    /**
     * A take: the points of the cards taken go to the side whose turn it is.
     */
    protected void addPoints(int points) {
        // Must be called before the turn switches, or the points go to the other side.
        if (gameFlow.isUserTurn()) {
            userMatchPoints += points;
        } else {
            oppoMatchPoints += points;
        }
    }

    protected void highlightCards(Card[] cards) {
        for (Card card : cards) {
            // A card with no view on the field is skipped. Alpha 1 makes a card that was dimmed
            // fully visible again.
            FieldCardView cardView = fieldView.findCardView(card);
            if (cardView != null) {
                fieldView.setCardState(cardView, FieldCardView.CardState.Highlighted);
                cardView.setAlpha(1f);
            }
        }
    }

    /**
     * Picks a field card of a take as a tap would: the user's through accept(), the other side's
     * directly.
     */
    protected class CardHighlightTask implements Runnable {

        private Card card;
        private boolean byUser;

        public CardHighlightTask(Card card, boolean byUser) {
            this.card = card;
            this.byUser = byUser;
        }

        @Override
        public void run() {
            FieldCardView cardView = fieldView.findCardView(card);
            // By the time the task runs, the card may no longer be on the field; the task then
            // does nothing.
            if (cardView == null) {
                return;
            }
            if (byUser) {
                accept(cardView);
            } else {
                onCardSelected(cardView);
            }
        }
    }

    /**
     * Back to the menu, which stays below this screen.
     */
    public void returnToMenu() {
        // FLAG_ACTIVITY_CLEAR_TOP brings the existing menu to the top and closes the activities
        // above it. finish then closes this screen and disposes gameFlow.
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * TurnManager keeps its first controller until it is disposed, so a screen that closes, by
     * any way, releases it for the next one.
     */
    @Override
    public void finish() {
        // The flow is disposed before the activity finishes, whether finish comes from
        // returnToMenu or from anywhere else.
        gameFlow.dispose();
        super.finish();
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    protected void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Empty hooks for the subclasses. startNextRound is what the result dialog's yes button calls.
     */
    public void onRoundStart() {
    }

    public void onLeave() {
    }

    /**
     * By default, closing the result dialog leaves the game for the menu.
     */
    public void onDialogClosed() {
        returnToMenu();
    }

    public void startNextRound() {
    }

    public void onTurnEnd() {
    }

    public abstract void playCard(Card card);

    /**
     * Receives one protocol line without its '#' terminator, such as "FIELD-5-Copas" in the
     * Bluetooth tests.
     */
    public abstract void handleMessage(String message);

    protected abstract void onCardSelected(FieldCardView cardView);
}
