/*
 * Runs one screen of a two-player card game in which the player or the computer plays a card and
 * may take field cards whose ranks add up to fifteen together with it. On resume a dialog chooses
 * a new or saved series; its play button sets the scores and starts dealing, and playTurn then
 * alternates between dealing three cards per hand and letting the current TurnHandler play. A
 * played card either lands on the field or opens a selection in onCardSelected, and both paths end
 * through an action queue whose items run one at a time and share the collecting flag while card
 * flights animate. When the last card of the round is played, endTurnDistribute sweeps the field
 * into the won pile and ShowResultAction calls finishRound, which scores the round, shows an ad if
 * one is ready, and opens the result dialog whose yes button starts the next round or a new
 * series.
 */
package com.weltadex.juugo.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.j256.ormlite.dao.CloseableIterator;
import com.weltadex.juugo.R;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchGroup;
import com.weltadex.juugo.domain.model.MatchState;
import com.weltadex.juugo.domain.model.Move;
import com.weltadex.juugo.domain.model.Player;
import com.weltadex.juugo.fonts.GameState;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.Theme;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Combination;
import com.weltadex.juugo.game.Deck;
import com.weltadex.juugo.ui.dialog.MatchDialog;
import com.weltadex.juugo.ui.turn.TurnHandler;
import com.weltadex.juugo.ui.view.CardView;
import com.weltadex.juugo.ui.view.DeckView;
import com.weltadex.juugo.ui.view.FieldCardView;
import com.weltadex.juugo.ui.view.SimpleHandView;
import com.weltadex.juugo.ui.view.callback.AnimationEndListener;
import com.weltadex.juugo.ui.view.callback.CardFilter;
import com.weltadex.juugo.util.PreferenceHelper;
import com.weltadex.juugo.util.SoundControls;
import com.weltadex.juugo.util.ViewAnimations;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>This is the main Game Controller. It manages the views and the game logic
 * and drives the flow of a game.
 * </p>
 */
public class GameController extends BaseGameController implements AdapterView.OnItemClickListener, CardFilter {
    /**
     * Counts rounds passed through finishRound; it is incremented after each round's result is
     * shown.
     */
    private int resultCount = 0;
    /**
     * Runs the head of actionQueue; it is called only through runNextAction.
     */
    private ActionRunner actionRunner = new ActionRunner();
    /**
     * Result of the latest findGroups call for the selected card; onCardSelected reuses it to
     * restore the highlights after a field card is deselected.
     */
    Combination playResult;
    /**
     * Tracks which tab of the series dialog is open; true means the play button creates a new
     * MatchGroup, and false means it resumes selectedMatchGroup.
     */
    boolean isNewMatch = true;
    /**
     * The general action queue
     */
    private List<ActionItem> actionQueue = new ArrayList<ActionItem>() {
        // Routing add through enqueue means that every enqueue also posts an attempt to run the
        // queue head. Callers therefore never have to kick the queue themselves.
        @Override
        public boolean add(ActionItem actionItem) {
            return enqueue(actionItem);
        }

        public boolean enqueue(ActionItem actionItem) {
            // The item is appended before the run attempt is posted, so the posted run sees it
            // even when the queue was empty.
            boolean result = super.add(actionItem);
            // The run is posted rather than called directly, so the current execute or animation
            // callback finishes before the next item starts.
            new Handler().postDelayed(runNextAction, 0);
            return result;
        }
    };
    /**
     * Saved series tapped in the dialog list; it is cleared once the play button resumes it.
     */
    private MatchGroup selectedMatchGroup;
    /**
     * Non-null while a series dialog exists; showMatchChoiceDialog returns early in that case, and
     * onTurnEnd nulls it so that the next onResume builds a fresh dialog.
     */
    private MatchDialog matchDialog;
    /**
     * AdMob interstitial; it is created only when Chartboost is not the sole ad source, so it
     * stays null in Chartboost mode.
     */
    private InterstitialAd interstitialAd;
    private Theme theme;
    private SoundManager sounds;
    /**
     * Card the current player threw this turn; its rank starts the fifteen total in
     * onCardSelected, and EndTurnAction clears it.
     */
    private Card selectedCard;
    /**
     * Hand view of the thrown card; each EndTurnAction removes this view's card from the hand
     * model and hides it.
     */
    private CardView selectedCardView;
    /**
     * Set once a selection reaches fifteen, so further field taps are ignored until EndTurnAction
     * resets it.
     */
    private boolean comboMade;
    /**
     * Field cards selected in tap order; this order decides the chain of collect flights.
     */
    List<CardView> selectedCardViews = new ArrayList<>();
    /**
     * Shared busy flag: a CollectCardAction sets it while its flight animates, and every queued
     * action waits until it is false.
     */
    public boolean collecting;
    /**
     * Posted by enqueue, by draw animations and by collect animations to attempt the next queued
     * action.
     */
    public Runnable runNextAction = new Runnable() {

        @Override
        public void run() {
            actionRunner.runFirstAction();
        }
    };

    /**
     * Preloads the next interstitial from whichever ad source is active; finishRound and both
     * ad-closed callbacks call it again after an ad is shown or missed.
     */
    private void loadInterstitialAd() {
        if (Main.isChartboostOnly()) {
            Chartboost.cacheInterstitial("Default");
        } else {
            interstitialAd.loadAd(Main.buildAdRequest());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_game);

        // Both ad listeners show the result dialog after 300 ms once the ad closes and preload
        // another ad, because finishRound defers the dialog whenever an ad is shown.
        if (Main.isChartboostOnly()) {
            Chartboost.startWithAppId(this, getString(R.string.cb_app_id), getString(R.string.cb_app_signature));
            Chartboost.onCreate(this);
            Chartboost.setDelegate(new ChartboostDelegate() {
                @Override
                public void didCloseInterstitial(String location) {
                    super.didCloseInterstitial(location);
                    opponentDialog.showDelayed(300l);
                    loadInterstitialAd();
                }
            });
        } else {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_inter_chibani));
            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    opponentDialog.showDelayed(300l);
                    loadInterstitialAd();
                }
            });
        }
        // The first ad is requested here, so that an ad may already be loaded when the first round
        // ends.
        loadInterstitialAd();
        winDialogLayout = R.layout.dialog_win_offline;

        // The theme supplies the opponent icon, name and id; saved series are filtered by this
        // theme id.
        theme = ThemeManager.getInstance(asBaseActivity()).loadCurrentTheme(this);
        sounds = SoundManager.getInstance(asBaseActivity());
        bindViews();

        playerHand.setHandListener(this);

        // Result dialog confirm: it saves the match, then either restarts the whole series or
        // deals the next round, depending on whether either score has reached matchesNumber.
        opponentDialog.getYesButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundControls.playSound(asBaseActivity(), SoundManager.buttonSoundId);
                saveMatch(opponentDialog.getMatchTitle(), false);
                // check if match is over
                boolean matchEnded = false;
                // Example: with matchesNumber 10 and scores 10 to 4, the user score is no longer
                // below 10, so the series has ended.
                if (userScore < matchesNumber && oppoScore < matchesNumber) {
                    matchEnded = false;
                } else {
                    matchEnded = true;
                }
                if (matchEnded) {
                    // reset score and state
                    setScores(0, 0, matchesNumber);
                    opponentDialog.getYesButton().setText(R.string.continuer);
                    onTurnEnd();
                } else {
                    startNextRound();
                }
            }
        });

        // Deck and field models must exist before resetBoard and before any dealing.
        deckModel = Deck.getInstance(getBaseContext());

        fieldModel = CardDeck.newInstance();

        resetBoard();
    }

    @Override
    protected void resetBoard() {
        // The opponent avatar is set after the base reset, so the theme icon is what stays shown.
        super.resetBoard();
        oppoAvatar.setImageResource(theme.iconResId);
    }

    // *******************************************************************
    // Lifecycle methods
    // *******************************************************************

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming always refreshes the scoreboard, and through it may open the series dialog.
        refreshScoreboard();
    }

    // Redraw the scoreboard with latest values.
    protected void refreshScoreboard() {
        // The series length shown in the result dialog is kept in step with matchesNumber.
        TextView textView = opponentDialog.findViewById(R.id.matches_number);
        textView.setText(matchesNumber + "");
        userScoreView.setText(userScore + "");
        oppoScoreView.setText(oppoScore + "");
        // This opens the series choice only when no dialog exists yet, so repeated resumes during
        // play do not stack dialogs.
        showMatchChoiceDialog();
    }

    // Finish a round.
    protected void finishRound() {
        // A tie counts as neither a win nor a loss; it leaves both scores unchanged.
        boolean userWon = userMatchPoints > oppoMatchPoints;
        String body;
        // update the gold: the round adds half its point difference
        int gold = PreferenceHelper.getInt(asBaseActivity(), "GOLD") + (userMatchPoints - oppoMatchPoints) / 2;
        PreferenceHelper.putInt(asBaseActivity(), "GOLD", gold);
        if (userMatchPoints == oppoMatchPoints) {
            // On a draw the user starts the next round
            whoStarts = 0;
            body = getString(R.string.draw_game);
            SoundControls.playRandomWinSound(asBaseActivity());
            opponentDialog.findViewById(R.id.top_bar)
                    .setBackgroundResource(R.drawable.border_gold_top_rounded);
            match.setMatchResult(MatchState.Draw);
        } else if (userWon) {
            // If user won, the user starts the next round
            whoStarts = 0;
            userScore++;
            body = getString(R.string.you_win);
            match.setMatchResult(MatchState.Win);
            if (userScore >= matchesNumber) {
                SoundControls.playSound(getBaseContext(),
                        SoundManager.soundIdMap.get(R.raw.win));
                matchGroup.setMatchState(MatchState.Win);
            } else {
                SoundControls.playRandomLoseSound(asBaseActivity());
            }
            opponentDialog.findViewById(R.id.top_bar)
                    .setBackgroundResource(R.drawable.border_gold_top_rounded);
        } else {
            // If user lost, the first player will be the computer
            whoStarts = 1;
            oppoScore++;
            body = getString(R.string.you_loose);
            match.setMatchResult(MatchState.Lose);
            if (oppoScore >= matchesNumber) {
                SoundControls.playSound(getBaseContext(),
                        SoundManager.soundIdMap.get(R.raw.lose));
                matchGroup.setMatchState(MatchState.Lose);
            } else {
                SoundControls.playRandomWinSound(asBaseActivity());
            }
            opponentDialog.findViewById(R.id.top_bar)
                    .setBackgroundResource(R.drawable.border_holo_red_top_rounded);
        }

        // The score views and the series are updated before the dialog text is set, so the ended
        // check below sees the new score.
        setScores(userScore, oppoScore, matchesNumber);
        boolean matchEnded;
        if (userScore < matchesNumber && oppoScore < matchesNumber) {
            matchEnded = false;
        } else {
            matchEnded = true;
        }
        // A finished series relabels the confirm button so that it starts a new series; the yes
        // handler sets it back after the reset.
        if (matchEnded) {
            opponentDialog.getYesButton().setText(R.string.rejouer);
        }
        opponentDialog.setTitle(body);
        opponentDialog.setResult(match.getMatchResult());

        persistMatchGroup();

        // If an ad is ready, the result dialog waits for the ad's close callback from onCreate.
        // Otherwise it opens after 300 ms and another ad is requested.
        if (Main.isChartboostOnly()) {
            if (Chartboost.hasInterstitial("Default")) {
                Chartboost.showInterstitial("Default");
            } else {
                opponentDialog.showDelayed(300L);
                loadInterstitialAd();
            }
        } else {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                opponentDialog.showDelayed(300L);
                loadInterstitialAd();
            }
        }
        resultCount++;
    }

    /**
     * Builds and shows the series dialog: a new tab chooses 10, 25, 50 or 100 rounds, and a saved
     * tab lists the in-progress series of the current theme. Its play button starts dealing.
     */
    private void showMatchChoiceDialog() {
        if (matchDialog != null) {
            return;
        }
        // A new series defaults to 25 matches until another count is tapped; the dialog opens on
        // the new series tab.
        matchesNumber = 25;
        isNewMatch = true;
        // Only groups still in progress and created under the current theme are offered for
        // resuming.
        CloseableIterator<MatchGroup> iterator = matchRepository.getMatchGroupIterator();
        List<MatchGroup> matches = new ArrayList<>();
        try {
            while (iterator.hasNext()) {
                MatchGroup current = iterator.next();
                if (current.getMatchState() == MatchState.InProgress && theme.id == current.getThemeId()) {
                    matches.add(current);
                }
            }
        } catch (Exception e) {
            try {
                iterator.close();
            } catch (SQLException e2) {
                e2.printStackTrace();
            }
        }
        // The list is reversed, so the last group returned by the iterator is shown first.
        Collections.reverse(matches);
        matchDialog = new MatchDialog(this);
        matchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        matchDialog.setContentView(R.layout.dialog_choose_number_of_matches);
        matchDialog.setCanceledOnTouchOutside(false);
        ListView listView = matchDialog.findViewById(R.id.listView1);
        listView.setAdapter(new MatchListAdapter(getBaseContext(), matches));
        final TextView match10 = matchDialog.findViewById(R.id.match_10);
        final TextView match25 = matchDialog.findViewById(R.id.match_25);
        final TextView match50 = matchDialog.findViewById(R.id.match_50);
        final TextView match100 = matchDialog.findViewById(R.id.match_100);
        final List<TextView> matchViews = new ArrayList<>();
        matchViews.add(match10);
        matchViews.add(match25);
        matchViews.add(match50);
        matchViews.add(match100);
        // The main screen's series count is shown as the default 25 before anything is tapped.
        TextView textView = findViewById(R.id.matches_number);
        textView.setText(matchesNumber + "");
        final Button playButton = matchDialog.findViewById(R.id.jouer);
        // Cancelling the dialog leaves the game and returns to the menu.
        matchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sounds.play(asBaseActivity(), SoundManager.buttonSoundId);
                returnToMenu();
            }
        });
        // A tapped row only stores selectedMatchGroup; the play button is what resumes it.
        listView.setOnItemClickListener(this);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The count is parsed from the tapped label's text, so each label must hold a
                // plain integer.
                matchesNumber = Integer.parseInt("" + ((TextView) v).getText());
                TextView textView = findViewById(R.id.matches_number);
                textView.setText(matchesNumber + "");
                textView = opponentDialog.findViewById(R.id.matches_number);
                textView.setText(matchesNumber + "");
                // Every other label gets a white background and the tapped one gets the gold
                // border, so exactly one looks selected.
                for (TextView view : matchViews) {
                    if (v != view) {
                        view.setBackgroundColor(getResources().getColor(
                                R.color.white));
                    }
                }
                v.setBackgroundResource(R.drawable.border_gold);
            }
        };

        match10.setOnClickListener(onClickListener);
        match25.setOnClickListener(onClickListener);
        match50.setOnClickListener(onClickListener);
        match100.setOnClickListener(onClickListener);

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new series is built from the current whoStarts and theme, and it is saved on a
                // background thread so the UI thread does not wait on the database.
                if (isNewMatch) {
                    matchGroup = new MatchGroup();
                    matchGroup.setMatchesNumber(matchesNumber);
                    matchGroup.setMatchState(MatchState.InProgress);
                    matchGroup.setUserScore(0);
                    matchGroup.setOppoScore(0);
                    matchGroup.setWhoStarts(whoStarts);
                    matchGroup.setThemeId(theme.id);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            matchRepository.addMatchGroup(matchGroup);
                        }
                    }).start();
                } else {
                    // On the saved tab nothing happens until a row has been tapped.
                    if (selectedMatchGroup == null) {
                        return;
                    }
                    // The stored fields, id included, are copied into the existing matchGroup, so
                    // later saves write to the same series row.
                    matchGroup.setMatchesNumber(selectedMatchGroup.getMatchesNumber());
                    matchGroup.setId(selectedMatchGroup.getId());
                    matchGroup.setMatchState(selectedMatchGroup.getMatchState());
                    matchGroup.setOppoScore(selectedMatchGroup.getOppoScore());
                    matchGroup.setUserScore(selectedMatchGroup.getUserScore());
                    matchGroup.setWhoStarts(selectedMatchGroup.getWhoStarts());
                    matchGroup.setThemeId(selectedMatchGroup.getThemeId());
                    whoStarts = selectedMatchGroup.getWhoStarts();
                    selectedMatchGroup = null;
                }
                setScores(matchGroup.getUserScore(), matchGroup.getOppoScore(),
                        matchGroup.getMatchesNumber());
                matchDialog.dismiss();
                // Dealing starts only if the flow is in the Distributing state.
                checkDistribution();
            }
        });
        final TextView newButton = matchDialog.findViewById(R.id.nouveau);
        final TextView savedButton = matchDialog.findViewById(R.id.saved);
        final View savedLayout = matchDialog.findViewById(R.id.layout_saved);
        final View newLayout = matchDialog.findViewById(R.id.layout_new);
        // The saved tab starts hidden, and its empty-list text is hidden once at least one saved
        // series exists.
        savedLayout.setVisibility(View.GONE);
        if (!matches.isEmpty()) {
            matchDialog.findViewById(R.id.textView1).setVisibility(View.GONE);
        }
        matchDialog.findViewById(R.id.nouveau).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isNewMatch = true;
                newButton.setBackgroundResource(R.drawable.border_gold);
                newButton.setTextColor(getResources().getColor(R.color.yellow_goldenrodColor));
                savedButton.setBackgroundColor(getResources().getColor(R.color.white));
                savedButton.setTextColor(getResources().getColor(R.color.background_));
                newLayout.setVisibility(View.VISIBLE);
                savedLayout.setVisibility(View.GONE);
                playButton.setText(R.string.jouer);

            }
        });
        matchDialog.findViewById(R.id.saved).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isNewMatch = false;
                savedButton.setBackgroundResource(R.drawable.border_gold);
                savedButton.setTextColor(getResources().getColor(R.color.yellow_goldenrodColor));
                newButton.setBackgroundColor(getResources().getColor(R.color.white));
                newButton.setTextColor(getResources().getColor(R.color.background_));
                newLayout.setVisibility(View.GONE);
                savedLayout.setVisibility(View.VISIBLE);
                playButton.setText(R.string.continuer);

            }
        });
        matchDialog.show();
    }

    /**
     * Starts the round only when the flow is in the Distributing state; in any other state the
     * call does nothing.
     */
    protected void checkDistribution() {
        if (gameFlow.getState() == GameState.Distributing) {
            startNewMatch();
        }
    }

    @Override
    public void handleMessage(String message) {
        // do nothing
    }

    /**
     * Deals, fixes the first player, labels both players, opens a new Match record for the moves,
     * and starts the first turn after one second.
     */
    protected void startNewMatch() {
        dealCards();
        setFirstPlayer(getWhoStarts());
        userHandler = gameFlow.getPlayer(0);
        Player user = userHandler.getPlayer();
        userNameView.setText(user.getName());
        oppoHandler = gameFlow.getPlayer(1);
        Player oppo = oppoHandler.getPlayer();
        oppoNameView.setText(oppo.getName());
        // The theme's name replaces the opponent player's own name on screen.
        oppoNameView.setText(getString(theme.nameResId));
        match = new Match();
        match.setOppo(oppo);
        match.setWhoStarts(getWhoStarts());
        setMatch(match);


        new Handler().postDelayed(new Runnable() {
            public void run() {
                playTurn();
            }
        }, 1000);
    }

    protected int getWhoStarts() {
        return whoStarts;
    }

    protected void setFirstPlayer(int startsPlayerIndex) {
        gameFlow.startGame(startsPlayerIndex);
    }

    /**
     * Deals one card when the current hand holds fewer than three cards. Otherwise it sets the
     * state to UserTurn or Computing and lets the turn handler play. The draw animation calls back
     * here while distributing, so each hand is filled one card at a time.
     */
    protected void playTurn() {
        try {
            TurnHandler currentTurn = gameFlow.getCurrentPlayer();
            if (currentTurn.getHand().count() < 3) {
                dealTurn(currentTurn);
            } else {
                gameFlow.setState(gameFlow.isUserTurn() ? GameState.UserTurn : GameState.Computing);
                currentTurn.play();
            }
            // The drawn card is already in the hand model, so a third card hands dealing over at
            // once. For example, counts go 1, 2 and 3, then nextTurn is called and the other hand
            // starts filling.
            if (currentTurn.getHand().count() == 3 && gameFlow.getState() == GameState.Distributing) {
                gameFlow.nextTurn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dealing ignores the passed turn; the card always goes to gameFlow's current player.
     */
    protected void dealTurn(TurnHandler currentTurn) {
        drawCard();
    }

    public void drawCard() {
        Card card = deckModel.drawRandomCard(asBaseActivity());
        // The deck view is hidden as soon as the deck reports that no more play is possible.
        if (!deckModel.canPlayMore()) {
            deckView.setVisibility(View.INVISIBLE);
        }
        playDrawnCard(card);
    }

    /**
     * Records a Draw move, puts the card into the current hand model at once, and then animates
     * the card from the deck into a bound hand view. The user sees the card face, and the opponent
     * sees the card back.
     */
    public void playDrawnCard(Card card) {
        // A null card, such as from an exhausted deck, is neither recorded nor animated.
        if (card != null) {
            Move move = new Move();
            move.setMoveType(Move.MoveType.Draw);
            move.setMatch(match);
            move.setPlayer(gameFlow.getCurrentPlayer().getPlayer());
            move.setCardNumber(card.rank);
            move.setCardType(card.suit);
            addMove(move);

            gameFlow.getCurrentPlayer().getHand().add(card);

            final SimpleHandView hand = getActiveHand();
            int drawResId = gameFlow.isUserTurn() ? card.imageRes : R.drawable.s_back;
            AnimatorSet anim;
            sounds.play(asBaseActivity(), SoundManager.drawSoundId);
            final ImageView stub = deckStub;
            final DeckView from = deckView;
            final CardView view = hand.bindCard(card);
            if (gameFlow.isUserTurn()) {
                anim = ViewAnimations.animateCardFlight(stub, from, view, drawResId);
            } else {
                stub.setImageResource(R.drawable.s_back);
                anim = ViewAnimations.animateMoveToView(stub, from, view);
            }

            anim.addListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The queue is kicked when each draw ends, in case actions were waiting
                        // behind the animation.
                        new Handler().postDelayed(runNextAction, 0);
                        deckStub.setVisibility(View.INVISIBLE);
                        hand.showNextCard();
                        // While dealing, the next draw follows after 50 ms; after a draw made
                        // during play, the turn advances instead.
                        if (gameFlow.getState() == GameState.Distributing) {
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    playTurn();
                                }
                            }, 50);
                        } else {
                            gameFlow.advanceTurnDelayed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void playCard(Card card) {
        // Used by turn handlers to play a card; a card with no view in the active hand makes
        // playCardFromHand return false without doing anything.
        playCardFromHand(getActiveHand().findCardView(card));
    }

    @Override
    public void startNextRound() {
        // The result dialog is closed and the board is reset before dealing, so the new round
        // starts on an empty field.
        opponentDialog.dismiss();
        resetBoard();
        checkDistribution();
    }

    @Override
    public void onTurnEnd() {
        // Nulling matchDialog lets onResume build a new series dialog instead of returning early.
        matchDialog = null;
        opponentDialog.dismiss();
        resetBoard();
        onResume();
    }

    // *******************************************************************
    // Event Handlers
    // *******************************************************************
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only remembers the row; the play button in the series dialog acts on it.
        selectedMatchGroup = (MatchGroup) adapterView.getItemAtPosition(position);
    }

    /**
     * Plays a hand card: it records a ThrowToField move, works out every group the card can take
     * from the field, and animates the throw. It returns false only for a null view, which lets
     * matches() hand the turn back to the user.
     */
    public boolean playCardFromHand(CardView cardView) {
        boolean result = true;
        if (cardView != null) {
            // Fetch the played card state
            Card card = cardView.getCard();
            selectedCardView = cardView;
            selectedCard = card;
            playResult = deckModel.findGroups(card, fieldModel.getCards());
            Card[] bestGroup = deckModel.findBestGroup(playResult);
            // create move
            Move move = new Move();
            move.setMatch(match);
            move.setMoveType(Move.MoveType.ThrowToField);
            move.setPlayer(gameFlow.getCurrentPlayer().getPlayer());
            move.setCardNumber(card.rank);
            move.setCardType(card.suit);
            addMove(move);
            // context for the animation
            final ImageView stub = getActiveHandStub();
            final SimpleHandView hand = getActiveHand();

            // Only the player who did not start the round can end it. When that player throws
            // their last card and the deck can no longer play, the state becomes End, and
            // EndTurnAction then sweeps the field.
            if ((whoStarts == 0 && !gameFlow.isUserTurn()) || (whoStarts == 1 && gameFlow.isUserTurn())) {
                if (gameFlow.getCurrentPlayer().getHand().count() == 1 && !deckModel.canPlayMore()) {
                    gameFlow.setState(GameState.End);
                }
            }
            // Change the stub to show the clicked card graphics
            stub.setImageResource(card.imageRes);
            // the animation differs for the player and the computer

            if (gameFlow.isUserTurn()) {
                // player
                if (playResult.valid) {
                    // Scenario 1: the card makes a combination
                    animateThrowDirect(cardView, card, hand, stub);
                    highlightGroups(playResult);
                    // The last player to take cards receives whatever remains on the field at the
                    // end of the round.
                    userTookLast = true;
                    boolean onlyOneGroup = playResult.getAllGroups().size() == 1;
                    // When every possible group scores the same, the choice does not matter, so it
                    // is treated like a single group and may be taken automatically.
                    if (playResult.getAllGroups().size() >= 2) {
                        int length = 0;
                        boolean sameLengthForAllCombinations = true;
                        for (Card[] group : playResult.getAllGroups()) {
                            if (length == 0) {
                                length = group.length;
                            }
                            sameLengthForAllCombinations &= length == group.length;
                        }
                        int score = 0;
                        boolean sameScoreForAllCombinations = true;
                        for (Card[] group : playResult.getAllGroups()) {
                            // A zero score is re-read from each group, so a first group scoring 0
                            // does not fix the reference value.
                            if (score == 0) {
                                score = Deck.scoreGroupOfPlay(playResult, group);
                            }
                            sameScoreForAllCombinations &= score == Deck.scoreGroupOfPlay(playResult, group);
                        }
                        onlyOneGroup = sameScoreForAllCombinations;
                    }
                    // With one effective choice, or with auto-collect on, a CardHighlightTask is
                    // posted after 300 ms for each card of the best group; otherwise the user
                    // picks the field cards by hand.
                    if (onlyOneGroup || PreferenceHelper.getBoolean(asBaseActivity(), "AUTO_COLLECT")) {
                        for (Card groupCard : bestGroup) {
                            new Handler().postDelayed(new CardHighlightTask(groupCard, true), 300);
                        }
                    }
                } else {
                    // Scenario 2: the card goes to the field
                    animateThrowToGroup(cardView, card, hand, stub);
                }
            } else {
                // Computer
                if (playResult.valid) {
                    // Scenario 1: the card makes a combination
                    animateThrowDirect(cardView, card, hand, stub);
                    highlightGroups(playResult);
                    userTookLast = false;
                    // The computer always gets the best group posted, with no choice involved.
                    for (Card groupCard : bestGroup) {
                        new Handler().postDelayed(new CardHighlightTask(groupCard, false), 300);
                    }
                } else {
                    // Scenario 2: the card goes to the field
                    animateThrowToGroup(cardView, card, hand, stub);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Lifts the stub, showing the thrown card, over the hand card by a third of its height: up on
     * the user's side and down on the opponent's side. The card then stays there while field cards
     * are taken.
     */
    private void animateThrowDirect(final CardView cardView, final Card card, final SimpleHandView hand, final ImageView stub) {
        alignStub(stub, cardView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stub.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.INVISIBLE);
                sounds.play(asBaseActivity(), SoundManager.playSoundId);
                int factor = gameFlow.isUserTurn() ? -1 : 1;
                ViewAnimations.animateTranslateY(stub, factor * cardView.getHeight() / 3);
            }
        }, 0);

    }

    /**
     * Reserves the next free field slot before animating, so the flight has a fixed target.
     */
    private void animateThrowToGroup(final CardView cardView, final Card card, final SimpleHandView hand, final ImageView stub) {
        final FieldCardView slot = fieldView.getNextSlot();
        alignStub(stub, cardView);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                stub.setVisibility(View.VISIBLE);
                cardView.setVisibility(View.INVISIBLE);
                sounds.play(asBaseActivity(), SoundManager.playSoundId);

                ViewAnimations.animateMoveAndFade(stub, cardView, slot, .6f).addListener(new AnimationEndListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // The card enters the field model only after the flight ends, so the
                            // field is unchanged while the card moves.
                            resetHandStub();
                            fieldModel.add(card);
                            fieldView.placeCard(card, slot);
                            // Throws made while distributing do not end a turn, so no
                            // EndTurnAction is queued for them.
                            if (gameFlow.getState() != GameState.Distributing) {
                                EndTurnAction action = new EndTurnAction();
                                action.cardView = selectedCardView;
                                actionQueue.add(action);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }, 0);
    }

    /**
     * Tap filter for the user's hand: it acts only in the UserTurn state and switches to Computing
     * first, so a second tap cannot throw another card. It always returns false.
     */
    @Override
    public boolean matches(CardView view) {
        if (gameFlow.getState() == GameState.UserTurn) {
            gameFlow.setState(GameState.Computing);
            // A failed play gives the turn back to the user.
            if (!playCardFromHand(view)) {
                gameFlow.setState(GameState.UserTurn);
            }
        }
        return false;
    }

    @Override
    public void accept(FieldCardView cardView) {
        // Taps on field cards are ignored outside the user's turn.
        if (gameFlow.isUserTurn()) {
            onCardSelected(cardView);
        }
    }

    // Toggles the selection of a field card and checks for a total of fifteen
    @Override
    protected void onCardSelected(FieldCardView cardView) {
        // Selecting a Highlighted card adds its rank to the thrown card's rank, and selecting a
        // Selected card undoes that. At exactly fifteen the combo is locked: the chosen cards are
        // scored and a chain of collect flights plus an EndTurnAction is queued.
        if (comboMade) {
            return;
        }
        switch (cardView.state) {

            case Selected:
                fieldView.setCardState(cardView, FieldCardView.CardState.Highlighted);
                cardView.hideHint();
                cardView.setScaleX(1);
                cardView.setScaleY(1);
                // Re-highlighting from playResult restores the candidates that the earlier partial
                // total had dimmed.
                highlightGroups(playResult);
                selectedCardViews.remove(cardView);
                break;
            case Highlighted:
                fieldView.setCardState(cardView, FieldCardView.CardState.Selected);
                cardView.setImageHint(R.drawable.ic_valid);
                // check if the total is fifteen
                selectedCardViews.add(cardView);
                int cumul = selectedCard.rank;
                for (int i = 0; i < selectedCardViews.size(); i += 1) {
                    cumul += selectedCardViews.get(i).getCard().rank;
                }
                // Example: a thrown 7 with a selected 3 and a selected 5 gives 7 + 3 + 5 = 15, so
                // the combo is made.
                if (cumul == 15) {
                    comboMade = true;
                    // dim the cards that are not part of the combo
                    for (FieldCardView view : fieldView.getCardViews()) {
                        if (view.state == FieldCardView.CardState.Highlighted
                                || view.state == FieldCardView.CardState.UnHighlighted) {
                            view.hideHint();
                            view.setAlpha(0.6f);
                        }
                    }
                    // The thrown card goes last, after the field cards, in the array used for
                    // scoring and the Oros counters.
                    Card[] takenCards = new Card[selectedCardViews.size() + 1];
                    for (int i = 0; i < selectedCardViews.size(); i += 1) {
                        takenCards[i] = selectedCardViews.get(i).getCard();
                    }
                    takenCards[selectedCardViews.size()] = selectedCard;
                    applyComboEffects(takenCards);
                    addPoints(Deck.scoreGroups(takenCards));
                    // Flight chain: the hand stub flies to the first selected card, then each
                    // selected card flies to the next, and the last flies face down to the active
                    // won pile.
                    CollectCardAction collectAction = new CollectCardAction();
                    collectAction.from = getActiveHandStub();
                    collectAction.to = selectedCardViews.get(0);
                    actionQueue.add(collectAction);
                    for (int i = 0; i + 1 < selectedCardViews.size(); i += 1) {
                        CollectCardAction action = new CollectCardAction();
                        action.from = selectedCardViews.get(i);
                        action.to = selectedCardViews.get(i + 1);
                        actionQueue.add(action);
                    }
                    collectAction = new CollectCardAction();
                    collectAction.from = selectedCardViews.get(selectedCardViews.size() - 1);
                    collectAction.hideTarget = false;
                    collectAction.imageRes = R.drawable.s_back;
                    // The last card flies face down to the won cards pile
                    collectAction.to = getActiveWanCards();
                    actionQueue.add(collectAction);
                    EndTurnAction endTurnAction = new EndTurnAction();
                    endTurnAction.cardView = selectedCardView;
                    // The turn ends only after every flight queued before it has finished.
                    actionQueue.add(endTurnAction);
                } else {
                    // Example: a thrown 7 with a selected 3 gives 10, so only highlighted cards of
                    // rank 5 stay selectable and the rest are dimmed.
                    for (FieldCardView view : fieldView.getCardViews()) {
                        if (view.state == FieldCardView.CardState.Highlighted && (15 - cumul) != view.getCard().rank) {
                            fieldView.setCardState(view, FieldCardView.CardState.UnHighlighted);
                            view.setAlpha(0.6f);
                        }
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * On the user's turn, each taken Oros card of rank 1, 10, 11 or 12 adds one to a counter
     * preference keyed by rank. For example, taking the 10 of Oros raises CARD_10 by one. The
     * computer's takes change nothing.
     */
    private void applyComboEffects(Card[] takenCards) {
        if (gameFlow.isUserTurn()) {
            for (Card card : takenCards) {
                if (card.suit == Card.Suit.Oros) {
                    switch (card.rank) {
                        case 10:
                        case 12:
                        case 11:
                        case 1:
                            String key = "CARD_" + card.rank;
                            PreferenceHelper.putInt(asBaseActivity(), key, PreferenceHelper.getInt(asBaseActivity(), key) + 1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unit of queued work: the item stays at the head of actionQueue until its own execute removes
     * it, so an item that never removes itself blocks the items behind it.
     */
    abstract class ActionItem {

        public abstract void execute();

    }

    class ActionRunner {
        /**
         * Executes only the head item, and only on a later loop pass. Each further step needs
         * another post of runNextAction.
         */
        public void runFirstAction() {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!actionQueue.isEmpty()) {
                        actionQueue.get(0).execute();
                    }
                }
            }, 0);
        }
    }

    /**
     * End-of-round sweep: it moves the turn to whoever took cards last, scores every card still
     * filled on the field for them, queues face-down flights from card to card into the active won
     * pile, and then queues the result.
     */
    public void endTurnDistribute() {
        // The turn advances only when the current player is not the last taker.
        if ((userTookLast && !gameFlow.isUserTurn()) || (!userTookLast && gameFlow.isUserTurn())) {
            gameFlow.nextTurn();
        }
        List<FieldCardView> views = new ArrayList<>();
        for (FieldCardView view : fieldView.getCardViews()) {
            if (view.state == FieldCardView.CardState.Filled) {
                views.add(view);
            }
        }
        // nothing left on the field to collect
        if (views.isEmpty()) {
            actionQueue.add(new ShowResultAction());
            return;
        }
        Card[] takenCards = new Card[views.size()];
        for (int i = 0; i < views.size(); i += 1) {
            takenCards[i] = views.get(i).getCard();
        }
        applyComboEffects(takenCards);
        addPoints(Deck.scoreGroups(takenCards));
        // The inactive hand stub is placed over the first field card, showing a card back, and
        // that card is hidden, so the stub appears to be the card as the chain starts.
        alignStub(getInactiveHandStub(), views.get(0));
        getInactiveHandStub().setImageResource(R.drawable.s_back);
        views.get(0).setVisibility(View.INVISIBLE);
        for (int i = 0; i + 1 < views.size(); i += 1) {
            CollectCardAction action = new CollectCardAction();
            action.from = views.get(i);
            action.to = views.get(i + 1);
            action.image = getInactiveHandStub();
            actionQueue.add(action);
        }
        CollectCardAction action = new CollectCardAction();
        action.from = views.get(views.size() - 1);
        action.hideTarget = false;
        action.imageRes = R.drawable.s_back;
        action.image = getInactiveHandStub();
        action.to = getActiveWanCards();
        actionQueue.add(action);
        // The result waits in the queue behind every sweep flight, because it runs only while
        // nothing is collecting.
        actionQueue.add(new ShowResultAction());
    }

    class ShowResultAction extends ActionItem {

        @Override
        public void execute() {
            // While a flight is running, the item stays at the head; the flight's end posts
            // runNextAction, which retries it.
            if (isIdle()) {
                finishRound();
                actionQueue.remove(this);
            }
        }

        public boolean isIdle() {
            return !collecting;
        }
    }

    /**
     * One card flight from a view to a view. execute sets collecting at once, so any action behind
     * it waits until the animation ends and clears the flag.
     */
    class CollectCardAction extends ActionItem {

        View from;
        View to;
        /**
         * The stub is taken from the active hand when the action is built; endTurnDistribute
         * overrides it with the inactive stub.
         */
        ImageView image = getActiveHandStub();
        boolean hideTarget = true;
        /**
         * Zero keeps the image already on the stub; any other value replaces it before the flight.
         */
        public int imageRes;

        @Override
        public void execute() {
            Log.d("", "CollectCardAction#execute");
            if (!isIdle()) {
                return;
            }
            Log.d("", "Do CollectCard");
            collecting = true;
            if (imageRes != 0) {
                image.setImageResource(imageRes);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    SoundControls.playSound(asBaseActivity(), SoundManager.transitSoundId);
                    ViewAnimations.animateMoveAndGrow(image, from, to).addListener(new AnimationEndListener() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Each intermediate target is hidden as the stub arrives, so the stub
                            // seems to pick it up; the final pile target stays visible.
                            if (hideTarget) {
                                to.setVisibility(View.INVISIBLE);
                            }
                            // A field card counts as collected only now: it is removed from the
                            // field model and its slot is cleared.
                            if (to instanceof FieldCardView) {
                                fieldModel.remove(((FieldCardView) to).getCard());
                                fieldView.setCardState((FieldCardView) to, FieldCardView.CardState.None);
                            }
                            collecting = false;
                            new Handler().postDelayed(runNextAction, 0);
                        }
                    });
                }
            }, 0);
            // The item leaves the queue right after it starts. Because collecting is already true,
            // the next head waits for this flight.
            actionQueue.remove(this);
        }

        public boolean isIdle() {
            return !collecting;
        }
    }

    /**
     * Closes a turn once no flight is running: it clears any field selection, removes the thrown
     * card from the hand, and then sweeps the field, deals new hands, or advances the turn.
     */
    class EndTurnAction extends ActionItem {

        public CardView cardView;

        @Override
        public void execute() {
            Log.d("", "EndTurnAction#execute");
            // Unlike the other actions, this one reposts itself while busy, so it keeps retrying
            // until the flight ends.
            if (!isIdle()) {
                new Handler().postDelayed(runNextAction, 0);
                return;
            }
            Log.d("", "Do EndTurnAction");
            // After a selection, highlighted and dimmed candidates return to Filled, and the taken
            // Selected slots become empty.
            if (!selectedCardViews.isEmpty()) {
                for (FieldCardView view : fieldView.getCardViews()) {
                    if (view.state == FieldCardView.CardState.Highlighted) {
                        fieldView.setCardState(view, FieldCardView.CardState.Filled);
                    }

                    if (view.state == FieldCardView.CardState.UnHighlighted) {
                        fieldView.setCardState(view, FieldCardView.CardState.Filled);
                    }

                    if (view.state == FieldCardView.CardState.Selected) {
                        fieldView.setCardState(view, FieldCardView.CardState.None);
                    }
                    view.hideHint();
                    view.setAlpha(0.6f);
                }
                selectedCardViews.clear();
                selectedCard = null;
            }
            gameFlow.getCurrentPlayer().getHand().remove(cardView.getCard());
            getActiveHand().hideCard(cardView);
            resetHandStub();
            comboMade = false;
            // In the End state the sweep queues more items; they run only after this item removes
            // itself below.
            if (gameFlow.getState() == GameState.End) {
                endTurnDistribute();
            } else {
                if ((whoStarts == 0 && !gameFlow.isUserTurn()) || (whoStarts == 1 && gameFlow.isUserTurn())) {
                    // When the second player's hand is empty after this throw, the turn passes and
                    // the Distributing state makes playTurn deal fresh hands.
                    if (gameFlow.getCurrentPlayer().getHand().getCards().isEmpty()) {
                        gameFlow.nextTurn();
                        gameFlow.setState(GameState.Distributing);
                    }
                    if (gameFlow.getState() == GameState.Distributing) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playTurn();
                            }
                        }, 0);
                    } else {
                        gameFlow.advanceTurnDelayed();
                    }
                } else {
                    gameFlow.advanceTurnDelayed();
                }
            }
            actionQueue.remove(this);
        }

        public boolean isIdle() {
            return !collecting;
        }
    }

    /**
     * Holds the views of one saved match row.
     */
    static class MatchListHolder {
        /**
         * Views of one saved-series row, looked up once per inflated row and passed to the delete
         * listener through the delete icon's tag.
         */
        private TextView userScoreText;
        private TextView oppoScoreText;
        private TextView matchesNumberText;
        private ImageView oppoIcon;
        private ImageView deleteIcon;
        private View rowView;
        private View confirmView;
    }

    /**
     * The custom array type adapter for match lists.
     *
     */
    class MatchListAdapter extends ArrayAdapter<MatchGroup> {

        /**
         * The only constructor given a list to adapt.
         *
         * @param context The context
         * @param matches The list to adapt.
         */
        public MatchListAdapter(Context context, List<MatchGroup> matches) {
            // The simple_list_item_1 layout is never used for display, because getView inflates
            // its own saved-series row each time.
            super(context, android.R.layout.simple_list_item_1, matches);
        }

        /**
         * Builds a row showing both scores, the series length and the theme icon. The delete icon
         * swaps the row for a yes/no confirmation.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View rowView = inflater.inflate(R.layout.list_item_saved_match, parent,
                    false);
            final MatchListHolder holder = new MatchListHolder();
            rowView.setTag(holder);
            holder.userScoreText = rowView.findViewById(R.id.userScore);
            holder.oppoScoreText = rowView.findViewById(R.id.oppoScore);
            holder.matchesNumberText = rowView
                    .findViewById(R.id.matches_number);
            holder.deleteIcon = rowView.findViewById(R.id.delete);
            holder.rowView = rowView.findViewById(R.id.row);
            holder.confirmView = rowView.findViewById(R.id.confirm);
            holder.oppoIcon = rowView.findViewById(R.id.oppoIcon);
            MatchGroup item = getItem(position);

            holder.userScoreText.setText(item.getUserScore() + "");
            holder.oppoScoreText.setText(item.getOppoScore() + "");
            holder.matchesNumberText.setText(item.getMatchesNumber() + "");
            holder.oppoIcon.setImageResource(theme.iconResId);
            // The holder is stored on the delete icon and the MatchGroup on the row view, so the
            // click handler finds both from the clicked view alone.
            holder.deleteIcon.setTag(holder);
            holder.rowView.setTag(item);

            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MatchListHolder rowHolder = (MatchListHolder) v
                            .getTag();
                    final MatchGroup selectedMatchGroup = (MatchGroup) rowHolder.rowView.getTag();
                    rowHolder.rowView.setVisibility(View.GONE);
                    rowHolder.confirmView.setVisibility(View.VISIBLE);
                    rowHolder.confirmView.findViewById(R.id.yes).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The row is removed from the adapter at once, while the
                                    // database delete runs on a background thread; when no rows
                                    // remain, the empty text shows again.
                                    remove(selectedMatchGroup);
                                    if (isEmpty()) {
                                        matchDialog.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            GameDatabase.getInstance(getContext()).deleteMatchGroup(selectedMatchGroup);
                                        }
                                    }).start();
                                }
                            });
                    rowHolder.confirmView.findViewById(R.id.no).
                            setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancelling restores the row and hides the confirmation
                                    // without touching the data.
                                    rowHolder.rowView.setVisibility(View.VISIBLE);
                                    rowHolder.confirmView.setVisibility(View.GONE);
                                }
                            });
                }
            });
            return rowView;
        }
    }
}
