/*
 * Runs a two-device card match over Bluetooth. The player picks a device from a list of bonded and
 * discovered devices, and connectToDevice opens the link. The STATE_CONNECTED message from
 * BluetoothService then resets the board and starts the match. Each local move is mirrored to the
 * peer as a '-' separated text message through sendMessage, and handleMessage turns each peer
 * message back into a GameAction. Local and remote actions share actionQueue, which
 * ActionDispatcher runs one at a time on the UI thread, holding draws, plays and collects while
 * drawInProgress, actionLocked or collecting is set. Only the dealer side deals and drives the
 * distribution turns; the peer follows through SwitchPlayer and ChangeGameState messages.
 */
package com.weltadex.juugo.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.weltadex.juugo.R;
import com.weltadex.juugo.bluetooth.BluetoothService;
import com.weltadex.juugo.domain.model.DeviceType;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchState;
import com.weltadex.juugo.domain.model.Move;
import com.weltadex.juugo.domain.model.Move.MoveType;
import com.weltadex.juugo.domain.model.Player;
import com.weltadex.juugo.domain.model.PlayerType;
import com.weltadex.juugo.fonts.GameState;
import com.weltadex.juugo.fonts.MessageRepository;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.Card.Suit;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Combination;
import com.weltadex.juugo.game.Deck;
import com.weltadex.juugo.game.labels.NamedEntry;
import com.weltadex.juugo.game.labels.TitledEntry;
import com.weltadex.juugo.game.labels.ValuedEntry;
import com.weltadex.juugo.ui.turn.TurnHandler;
import com.weltadex.juugo.ui.dialog.MatchDialog;
import com.weltadex.juugo.ui.view.CardView;
import com.weltadex.juugo.ui.view.ChatMessagePopup;
import com.weltadex.juugo.ui.view.DeckView;
import com.weltadex.juugo.ui.view.EmojiPagerPopup;
import com.weltadex.juugo.ui.view.FieldCardView;
import com.weltadex.juugo.ui.view.FieldCardView.CardState;
import com.weltadex.juugo.ui.view.SimpleHandView;
import com.weltadex.juugo.ui.view.callback.AnimationEndListener;
import com.weltadex.juugo.ui.view.callback.CardFilter;
import com.weltadex.juugo.util.PreferenceHelper;
import com.weltadex.juugo.util.SoundControls;
import com.weltadex.juugo.util.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

/**
 * As the CardFilter, matches receives taps on hand cards and starts a play, while accept passes
 * taps on field cards to onCardSelected, but only on the user's turn.
 */
public class GameBluetoothController extends BaseGameController implements CardFilter {


    private static final String TAG = GameBluetoothController.class.getSimpleName();
    /**
     * InterstitialAd is shown at the end of the game
     */
    private InterstitialAd interstitialAd;
    /**
     * ListView showing the list of paired devices
     */
    private ListView playerListView;
    /**
     * current dialog showing the list of devices to choose from
     */
    private MatchDialog playersDialog;
    /**
     * The adapter that makes the link between model and list view,
     * and that exposes it to the user
     */
    private PlayerListAdapter playerAdapter;

    /**
     * Taken from the SoundManager singleton in onCreate, just after that singleton's release call,
     * and used for every button, draw and play sound here.
     */
    private SoundManager soundManager;
    /**
     * Provides the chat messages
     */
    private MessageRepository messageRepository;

    /**
     * Anchor view for emojiPopup; tapping it opens the message and emoji picker.
     */
    private ImageView chatButton;
    /**
     * message list popup
     */
    private EmojiPagerPopup emojiPopup;

    /**
     * popup to imitate a user chat message
     */
    private ChatMessagePopup userChatPopup;
    /**
     * Anchored at oppoAvatar; ChatAction shows the peer's chat entries in it.
     */
    private ChatMessagePopup oppoChatPopup;

    /**
     * progress dialog to show while connecting with remote device
     */
    private ProgressDialog progressDialog;

    /**
     * Handles the bluetooth connection
     */
    private BluetoothService bluetoothService;
    /**
     * Provides the BluetoothAdapter for the local Android device
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set while a card play is animating or a draw is in progress on the dealer. The dispatcher
     * holds a queued PlayAction while it is set, and matches and playUserCard ignore taps while it
     * is set.
     */
    private boolean actionLocked;
    /**
     * Hand card view last passed to tryPlayCard or playAndEatCards; the PlayCardAction built
     * afterwards removes this card from the current hand, so it must still point at the played
     * card when that action is created.
     */
    private CardView selectedCardView;

    /**
     * The hand card being played; its rank is the starting value of the sum in onCardSelected, and
     * it is sent as the first card of PlayAndEat.
     */
    private Card selectedCard;

    /**
     * Set only by playCard; PlayCardAction sends EndTurn to the peer when it is set and then
     * clears it, so a play that did not go through playCard sends no EndTurn.
     */
    private boolean endTurnPending;
    /**
     * The selectedDevice that the user wants to connect to
     */
    private BluetoothDevice selectedDevice;
    /**
     * Matches the broadcasts sent when another device is discovered
     **/
    IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

    /**
     * Result of findGroups for the card being played; onCardSelected uses it again to restore the
     * highlights when a field card is deselected.
     */
    private Combination selectedCombination;
    /**
     * The bluetooth id of the remote player
     */
    protected String remoteBluetoothId;
    /**
     * Set to true when the CollectCard action is executing
     */
    public boolean collecting;
    /**
     * the name of the other player
     */
    private String remoteName;
    /**
     * Set to true once the selected cards add up to 15
     */
    private boolean sumReached;

    /**
     * Set by userDrawCard and DrawCardAction and cleared when the draw animation ends. While it is
     * set, userDrawCard does nothing and the dispatcher holds a queued DrawCardAction, so two
     * draws never animate at once.
     */
    private boolean drawInProgress = false;

    /**
     * Only add is overridden: every add also posts dispatchTask 10 ms later, so queuing an action
     * is enough to get it run. Methods such as addAll or remove do not post anything. Example:
     * three quick adds post three dispatch tasks, and each dispatch runs at most the head action.
     */
    public List<GameAction> actionQueue = new ArrayList<GameAction>() {
        @Override
        public boolean add(GameAction o) {
            return addAction(o);
        }

        // new Handler() binds to the Looper of the calling thread, so adds must come from a thread
        // with a Looper; handleMessage uses runOnUiThread so that peer actions are queued on the
        // UI thread.
        public boolean addAction(GameAction action) {
            boolean res = super.add(action);
            new Handler().postDelayed(dispatchTask, 10);
            return res;
        }
    };

    /**
     * Receives the state, device name and toast messages that BluetoothService posts. It is
     * created during activity construction, so it handles them on the main thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        // STATE_CONNECTED is the state sendMessage requires before it writes. The
                        // board is reset before resumeMatch, so setupMatch starts from an empty
                        // board.
                        case BluetoothService.STATE_CONNECTED:
                            Log.v(TAG, "Dismissing players dialog.");
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (playersDialog != null && playersDialog.isShowing()) {
                                playersDialog.dismiss();
                            }

                            // dealer is parsed from the text of msg.obj. Only "true", in any case,
                            // gives true; a null obj becomes "null" and gives false. This replaces
                            // the value connectToDevice set.
                            dealer = Boolean.parseBoolean("" + msg.obj);
                            Log.i(TAG, "Host: " + dealer);

                            resetBoard();
                            resumeMatch();

                            // The progress dialog is dismissed again after resumeMatch, whether or
                            // not it was showing before.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    // The remote device name is expected as "name-id". Example: "P1-AB" gives
                    // remoteName "P1" and remoteBluetoothId "AB", and any third field is dropped.
                    // A name without '-' gives a one-element array, and reading [1] throws
                    // ArrayIndexOutOfBoundsException.
                    String deviceName = msg.getData().getString("device_name");
                    remoteName = deviceName.split("-")[0];
                    remoteBluetoothId = deviceName.split("-")[1];
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (playersDialog != null && playersDialog.isShowing()) {
                        playersDialog.dismiss();
                    }
                    break;
                case BluetoothService.MESSAGE_TOAST:
                    // A toast message before any game state exists, while the activity is still
                    // alive, closes the progress dialog and reopens the device picker, so the user
                    // can choose a device again.
                    if (gameFlow.getState() == null && !isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (playersDialog != null && !playersDialog.isShowing()) {
                            playersDialog.showDelayed(0);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each dispatch posts a runnable that looks only at the head of actionQueue. If the head's
     * gate is closed, dispatchTask is posted again after 10 ms and the action stays at the head,
     * so every later action waits behind it and the order is kept. The gates are: DrawCardAction
     * waits on drawInProgress, PlayAction on actionLocked, and PlayCardAction and
     * CollectCardAction on collecting. Any other action runs at once.
     */
    class ActionDispatcher {

        public void dispatch() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Trigger actions one by one
                        if (!actionQueue.isEmpty()) {
                            GameAction action = actionQueue.get(0);
                            if (action instanceof DrawCardAction) {
                                if (drawInProgress) {
                                    new Handler().postDelayed(dispatchTask, 10);
                                } else {
                                    action.execute();
                                    // The action is removed only after execute returns. An action
                                    // whose execute throws is logged and stays at the head, and
                                    // the next posted dispatch runs it again.
                                    actionQueue.remove(action);
                                }
                            } else if (action instanceof PlayAction) {
                                if (isActionLocked()) {
                                    new Handler().postDelayed(dispatchTask, 10);
                                } else {
                                    action.execute();
                                    actionQueue.remove(action);
                                }
                            } else if (action instanceof PlayCardAction) {
                                if (collecting) {
                                    new Handler().postDelayed(dispatchTask, 10);
                                } else {
                                    action.execute();
                                    actionQueue.remove(action);
                                }
                            } else if (action instanceof CollectCardAction) {
                                if (collecting) {
                                    new Handler().postDelayed(dispatchTask, 10);
                                } else {
                                    action.execute();
                                    actionQueue.remove(action);
                                }
                            } else {
                                action.execute();
                                actionQueue.remove(action);
                            }
                        }
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            }, 0);
        }
    }

    /**
     * Posted by every queue add, by a closed gate and by the end of each collect animation; each
     * run makes one dispatch attempt.
     */
    protected Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            dispatcher.dispatch();
        }
    };

    /**
     * dispatchTask refers to this field only when it runs, so declaring it after dispatchTask
     * causes no null reference during construction.
     */
    private ActionDispatcher dispatcher = new ActionDispatcher();

    /**
     * Called once in onCreate, after each ad close, and when finishRound finds no loaded ad, so an
     * ad is normally ready by the end of the next series.
     */
    private void loadInterstitial() {
        interstitialAd.loadAd(Main.buildAdRequest());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews and the stub lookups below depend on this layout, so setContentView must come
        // first.
        setContentView(R.layout.controller_game_bluetooth);

        winDialogLayout = R.layout.dialog_win_offline;
        // A series ends when either side reaches 10 round wins; finishRound and startNextRound
        // both compare the scores with matchesNumber.
        matchesNumber = 10;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadInterstitial();
        // Closing the ad shows the round result dialog, which is held back while the ad is
        // visible, and starts loading the next ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                opponentDialog.showDelayed(300);
                loadInterstitial();
            }
        });

        messageRepository = MessageRepository.getInstance(asBaseActivity());
        ThemeManager.getInstance(asBaseActivity()).setTheme(asBaseActivity(), ThemeManager.chibaniTheme);
        SoundManager.getInstance(asBaseActivity()).release();
        soundManager = SoundManager.getInstance(asBaseActivity());

        bindViews();

        // Hand taps on playerHand reach this controller through the CardFilter methods.
        playerHand.setHandListener(this);


        playersDialog = new MatchDialog(this);
        playersDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playersDialog.setContentView(R.layout.dialog_simple_list_players);
        playersDialog.setCanceledOnTouchOutside(false);

        // Cancelling the picker, for example with the back key since outside touches are ignored,
        // plays the button sound and leaves for the menu.
        playersDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                soundManager.play(asBaseActivity(), SoundManager.buttonSoundId);
                returnToMenu();
            }
        });
        // Asks the system to make this device discoverable for 60 seconds, so a peer running
        // discovery can find it and list it.
        playersDialog.findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundManager.play(asBaseActivity(), SoundManager.buttonSoundId);
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
                startActivity(discoverableIntent);
            }
        });
        playerListView = playersDialog.findViewById(R.id.listView1);
        // Picking a row takes the Player's BluetoothDevice, closes the picker and starts the
        // connection; the row's Player is whatever the adapter holds, bonded or discovered.
        playerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                soundManager.play(asBaseActivity(), SoundManager.buttonSoundId);
                selectedDevice = ((Player) parent.getItemAtPosition(position)).device;
                playersDialog.dismiss();
                connectToDevice();
            }
        });
        // Shows the user's own chat locally at the user's avatar, while sendChat sends only the
        // entry key to the peer.
        userChatPopup = new ChatMessagePopup(asBaseActivity());
        userChatPopup.setAnchorView(userAvatar);
        userChatPopup.setAutoDismiss(true);
        userChatPopup.setShowBelow(true);
        userChatPopup.applyAnimationStyle(true);

        oppoChatPopup = new ChatMessagePopup(asBaseActivity());
        oppoChatPopup.setAnchorView(oppoAvatar);
        oppoChatPopup.setAutoDismiss(true);
        oppoChatPopup.setShowBelow(true);
        oppoChatPopup.applyAnimationStyle(true);

        chatButton = findViewById(R.id.chat_action);

        emojiPopup = new EmojiPagerPopup(asBaseActivity());
        emojiPopup.setShowBelow(true);
        emojiPopup.setAnchorView(chatButton);
        emojiPopup.applyAnimationStyle(true);

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.show();
                // The listener is set again each time the popup opens. The entry's name is sent as
                // the key that ChatAction on the peer resolves through findByKey, so a key must
                // not contain '-', which sendMessage uses to separate fields.
                emojiPopup.setListener(new EmojiPagerPopup.SelectionListener() {
                    @Override
                    public void onMessageSelected(TitledEntry message) {
                        soundManager.play(asBaseActivity(), SoundManager.buttonSoundId);
                        userChatPopup.showText(message.getTitle());
                        userChatPopup.show();
                        sendChat(message.getName());
                    }

                    @Override
                    public void onEmojiSelected(ValuedEntry emoji) {
                        soundManager.play(asBaseActivity(), SoundManager.buttonSoundId);
                        userChatPopup.showEmoji(emoji.getValue());
                        userChatPopup.show();
                        sendChat(emoji.getName());
                    }
                });
            }
        });

        // These stubs are overlay ImageViews that are animated in place of real cards during
        // draws, plays and collects.
        handStub = findViewById(R.id.stub_handView);
        oppoHandStub = findViewById(R.id.stub_handView_opponent);
        deckStub = findViewById(R.id.stub_deckView);
        deckModel = Deck.getInstance(getBaseContext());
        fieldModel = CardDeck.getInstance();

        // Runs last because it may show the picker and create bluetoothService, both of which need
        // the dialog and list view set up above.
        initBluetooth();
        oppoScoreView.setText("" + (oppoScore = 0));
        userScoreView.setText("" + (userScore = 0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the connection and unregisters the discovery receiver when the activity is
        // destroyed.
        stopBluetooth();
    }

    /**
     * Called from onDestroy and from QuitAction, so it can run twice. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the empty catch absorbs
     * it.
     */
    public void stopBluetooth() {
        // Stop the Bluetooth services
        try {
            if (bluetoothService != null) {
                bluetoothService.stop();
            }
            Log.e(TAG, "--- ON DESTROY ---");
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }

    }

    public synchronized void listenForBluetooth() {
        Log.e(TAG, "+ ON RESUME +");
        // The service is started only from STATE_NONE. registerReceiver runs on every call, each
        // resume included.
        if (bluetoothService != null && bluetoothService.getState() == BluetoothService.STATE_NONE) {
            bluetoothService.start();
        }
        // The discovery receiver is registered on every call, which includes each resume, each
        // STATE_CONNECTED message and each replay.
        registerReceiver(mReceiver, foundFilter);
    }

    /**
     * Every message is sent as its fields joined by '-' and ended with '#'; the receiver splits on
     * '-', so fields must not contain '-'. Nothing is sent unless the service state is STATE_CONNECTED. A failed
     * write queues a local QuitAction.
     */
    public void sendMessage(String msg, String action) {
        // Check that we're actually connected before trying anything
        if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            return;
        }

        // The '#' ends the message for the receiving side.
        msg += "#";
        if (msg.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = msg.getBytes();
            // A failed write is treated like the peer leaving: the queued QuitAction stops
            // Bluetooth and offers to return to the menu.
            if (!bluetoothService.write(send, action)) {
                QuitAction quitAction = new QuitAction();
                actionQueue.add(quitAction);
            }
        }
    }

    public void sendChat(String text) {
        // Wire form "CHAT-key#"; handleMessage on the peer reads the key from the second field.
        String msg = "CHAT-" + text;
        sendMessage(msg, "CHAT");
    }

    public void sendPlayerName(String name) {
        String msg = "PlayerName-" + name;
        sendMessage(msg, "PlayerName");
    }

    public void sendField(Card card) {
        // Wire form "FIELD-rank-suit#". The suit is written by string concatenation and read back
        // with Suit.valueOf, so its text must equal the enum constant's name.
        String msg = "FIELD" + "-" + card.rank + "-" + card.suit;
        sendMessage(msg, "FIELD");
    }

    public void sendDraw(Card card) {
        String msg = "DRAW" + "-" + card.rank + "-" + card.suit;
        sendMessage(msg, "DRAW");
    }

    public void sendPlay(Card card) {
        String msg = "PLAY" + "-" + card.rank + "-" + card.suit;
        sendMessage(msg, "PLAY");
    }

    /**
     * Sends the played card followed by each taken field card as rank and suit pairs. Example with
     * two taken cards: "PlayAndEat-r-s-r1-s1-r2-s2#", which the receiver reads back in pairs
     * starting at the fourth field.
     */
    private void sendPlayAndEat(Card card, List<CardView> cards) {
        String msg = "PlayAndEat" + "-" + card.rank + "-" + card.suit;
        for (CardView c : cards) {
            msg += "-" + c.getCard().rank + "-" + c.getCard().suit;
        }
        sendMessage(msg, "PlayAndEat");
    }

    /**
     * Sent by playTurn during distribution; the peer queues a SwitchPlayerAction that advances its
     * turn the same way.
     */
    public void sendSwitchPlayer() {
        String msg = "SwitchPlayer";
        sendMessage(msg, "SwitchPlayer");
    }

    /**
     * playTurn sends only UserTurn, and ChangeGameStateAction acts on no other state.
     */
    public void sendGameState(GameState state) {
        String msg = "ChangeGameState-" + state.name();
        sendMessage(msg, "ChangeGameState");
    }

    /**
     * Sent by PlayCardAction when endTurnPending is set; the peer's EndTurnAction advances its
     * turn.
     */
    public void sendEndTurn() {
        String msg = "EndTurn";
        sendMessage(msg, "EndTurn");
    }

    /**
     * Sent when this side asks for another round; the peer handles it in ReplayAction.
     */
    @Override
    public void onRoundStart() {
        sendMessage("REPLAY", "REPLAY");
    }

    /**
     * Sent when the result dialog closes; the peer runs QuitAction.
     */
    @Override
    public void onLeave() {
        sendMessage("QUIT", "QUIT");
    }

    /**
     * log exception
     *
     * @param ex exception to be logged
     */
    protected void logException(Exception ex) {
        Log.e(TAG, "", ex);
    }

    @Override
    public void handleMessage(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "---READ Bluetooth Message---");
                Log.i(TAG, "msg : " + message);
                try {
                    if (message.equals("SwitchPlayer")) {
                        actionQueue.add(new SwitchPlayerAction());

                    } else if (message.equals("EndTurn")) {
                        actionQueue.add(new EndTurnAction());

                    } else if (message.contains("ChangeGameState")) {
                        // The second field is the GameState name. valueOf throws on an unknown
                        // name, and the catch below drops the message.
                        String[] msgs = message.split("-");

                        ChangeGameStateAction action = new ChangeGameStateAction();
                        action.state = GameState.valueOf(msgs[1]);
                        actionQueue.add(action);

                    } else if (message.contains("QUIT")) {
                        GameAction action = new QuitAction();
                        actionQueue.add(action);

                    } else if (message.contains("REPLAY")) {
                        GameAction action = new ReplayAction();
                        actionQueue.add(action);

                    } else if (message.contains("CHAT")) {
                        String[] msgs = message.split("-");

                        ChatAction action = new ChatAction();
                        action.text = msgs[1];
                        actionQueue.add(action);
                    } else if (message.contains("PlayerName")) {
                        String[] msgs = message.split("-");

                        UserNameAction action = new UserNameAction();
                        action.name = msgs[1];
                        actionQueue.add(action);
                    } else {
                        // Card messages carry the action in the first field, the rank in the
                        // second and the suit in the third. A well-formed card message with an
                        // unknown action name is parsed and then ignored.
                        String[] msgs = message.split("-");

                        String action = msgs[0];

                        // for FIELD, DRAW, PLAY and PlayAndEat
                        int rank = Integer.parseInt(msgs[1]);
                        Suit suit = Suit.valueOf(msgs[2]);

                        if (action.equals("FIELD")) {
                            FieldAction backFieldAction = new FieldAction();

                            // findCard turns the rank and suit into this device's Card object,
                            // which markPlayed and the hand and field lookups then use.
                            backFieldAction.card = deckModel.findCard(rank, suit);
                            actionQueue.add(backFieldAction);

                        } else if (action.equals("DRAW")) {
                            DrawCardAction backDrawCardAction = new DrawCardAction();

                            backDrawCardAction.card = deckModel.findCard(rank, suit);
                            actionQueue.add(backDrawCardAction);

                        } else if (action.equals("PLAY")) {
                            PlayAction backPlayAction = new PlayAction();

                            backPlayAction.card = deckModel.findCard(rank, suit);
                            actionQueue.add(backPlayAction);

                        } else if (action.equals("PlayAndEat")) {
                            PlayAndEatAction backPlayAndEatAction = new PlayAndEatAction();

                            backPlayAndEatAction.card = deckModel.findCard(rank, suit);

                            List<Card> cards = new ArrayList<Card>();
                            // Reads pairs from index 3: i points to the rank, i++ moves it to the
                            // suit, and the loop's i++ moves it to the next rank. Example: 7
                            // fields give pairs (3,4) and (5,6), and then i=7 ends the loop; an
                            // odd leftover field is skipped because i+1 < length fails.
                            for (int i = 3; i + 1 < msgs.length; i++) {
                                rank = Integer.parseInt(msgs[i++]);
                                suit = Suit.valueOf(msgs[i]);
                                cards.add(deckModel.findCard(rank, suit));
                            }
                            backPlayAndEatAction.cards = cards;
                            actionQueue.add(backPlayAndEatAction);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure is printed, and that message is dropped without
                    // any action being queued.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * REPLAY is a handshake. Side A's startNextRound sets busy and sends REPLAY. B is not busy, so
     * B only shows the request. When B also calls startNextRound, B becomes busy and sends REPLAY.
     * A, now busy, clears busy, sends REPLAY back, and 500 ms later resets and resumes. B then
     * receives that REPLAY while busy and does the same. Its own REPLAY reaches A, which is no
     * longer busy, so A only shows the message.
     */
    class ReplayAction extends GameAction {

        @Override
        public void execute() {
            Log.i(TAG, "Action : Replay");
            if (isBusy()) {
                opponentDialog.setOppoMessage(R.string.je_veux_rejouer_);
                setBusy(false);
                onRoundStart();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetBoard();
                        // onResume runs resumeMatch, which sets up a new match only when the state
                        // is Distributing.
                        onResume();
                    }
                }, 500);
            } else {
                opponentDialog.setOppoMessage(R.string.je_veux_rejouer_);
            }
        }
    }

    /**
     * Advances the turn after the peer has finished a play.
     */
    class EndTurnAction extends GameAction {

        @Override
        public void execute() {
            Log.i(TAG, "Action : EndTurn");
            gameFlow.nextTurn();
        }
    }

    /**
     * The key is resolved through messageRepository. An emoji entry shows its value and a titled
     * entry shows its title; a key that resolves to neither shows nothing.
     */
    class ChatAction extends GameAction {
        String text;

        @Override
        public void execute() {
            Log.i(TAG, "Action : Chat");
            NamedEntry entry = messageRepository.findByKey(text);
            if (entry instanceof ValuedEntry) {
                oppoChatPopup.showEmoji(((ValuedEntry) entry).getValue());
                oppoChatPopup.show();
            } else if (entry instanceof TitledEntry) {
                oppoChatPopup.showText(((TitledEntry) entry).getTitle());
                oppoChatPopup.show();
            }
        }
    }

    /**
     * Shows the peer's name and stores it on the opponent Player through matchRepository. It needs
     * oppoHandler, which setupMatch assigns.
     */
    class UserNameAction extends GameAction {
        String name;

        @Override
        public void execute() {
            Log.i(TAG, "Action : UserNAme");
            oppoNameView.setText(name);
            oppoHandler.getPlayer().setName(name);
            matchRepository.updatePlayer(oppoHandler.getPlayer());
        }
    }

    /**
     * Makes the same nextTurn call as EndTurnAction. SwitchPlayer comes from playTurn during
     * distribution, while EndTurn comes after a play in PlayCardAction.
     */
    class SwitchPlayerAction extends GameAction {

        @Override
        public void execute() {
            Log.i(TAG, "Action : SwitchPlayer");
            gameFlow.nextTurn();
        }
    }

    /**
     * Only a UserTurn notice has an effect. It sets UserTurn or Computing depending on whose turn
     * it is on this device. Example: when the dealer sends UserTurn while the turn here belongs to
     * the opponent, the state becomes Computing.
     */
    class ChangeGameStateAction extends GameAction {
        GameState state;

        @Override
        public void execute() {
            Log.i(TAG, "Action : ChangeGameState");
            if (state == GameState.UserTurn) {
                gameFlow.setState(gameFlow.isUserTurn() ? GameState.UserTurn : GameState.Computing);
            }
        }
    }

    /**
     * Mirrors a card the peer threw onto the field. playOppoCard throws when the card is not found
     * in the opponent's hand, and the dispatcher logs the exception.
     */
    class PlayAction extends GameAction {
        Card card;

        @Override
        public void execute() {
            Log.i(TAG, "Action : Play");
            deckModel.markPlayed(card);
            playOppoCard(card);
        }

    }

    /**
     * Mirrors a take by the peer. The lock is cleared first so that the play runs even if a local
     * lock is still set.
     */
    class PlayAndEatAction extends GameAction {
        Card card;
        List<Card> cards;

        @Override
        public void execute() {

            Log.i(TAG, "Action : Play And Eat");
            deckModel.markPlayed(card);
            CardView cardView = opponentHand.findCardView(card);
            setActionLocked(false);
            playAndEatCards(cardView, cards);
        }

    }

    /**
     * Used by the non-dealer to rebuild the field the dealer dealt, one card per FIELD message.
     */
    class FieldAction extends GameAction {
        Card card;

        @Override
        public void execute() {
            Log.i(TAG, "Action : Field");
            deckModel.markPlayed(card);
            applyFieldCard(card);
        }
    }

    /**
     * drawInProgress is set before the animation, so a following DrawCardAction waits in the queue
     * until this draw finishes. When the deck has no cards left, the deck view is hidden.
     */
    class DrawCardAction extends GameAction {
        Card card;

        @Override
        public void execute() {
            Log.i(TAG, "Action : DrawCard");
            drawInProgress = true;
            deckModel.markPlayed(card);
            if (!deckModel.canPlayMore()) {
                deckView.setVisibility(View.INVISIBLE);
            }

            animateDrawCard(card);
        }
    }

    /**
     * Runs both when the peer sends QUIT and when a local write fails. A side that is waiting for
     * a replay goes back to the menu. If the game state is not End, a non-cancelable dialog offers
     * to return to the menu.
     */
    class QuitAction extends GameAction {

        @Override
        public void execute() {
            Log.i(TAG, "Action : Quit");
            stopBluetooth();
            if (gameFlow != null) {
                gameFlow.dispose();
            }

            opponentDialog.setOppoMessage("Je ne veux pas jouer !");

            if (isBusy())
                returnToMenu();

            if (gameFlow.getState() != GameState.End) {
                final MatchDialog dialog = new MatchDialog(asBaseActivity());
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_alert_ok);
                dialog.setTitle(R.string.le_joueur_a_quitt_le_jeu);
                dialog.setBodyText(R.string.quitter_le_match);
                dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        returnToMenu();
                    }
                });
                dialog.showDelayed(300);
            }
        }

    }

    /**
     * Load the bluetooth adapter and start listening for connections
     */
    private void initBluetooth() {
        // Without an adapter the device cannot play, so a toast is shown and the activity returns
        // to the menu.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(asBaseActivity(), "Bluetooth n'est pas support\ufffd par ce device !", Toast.LENGTH_LONG).show();
            returnToMenu();
            return;
        }
        // When Bluetooth is off, the system is asked to enable it under request code 3, which
        // onActivityResult handles. Posting at 0 ms runs the request after onCreate has finished.
        if (!bluetoothAdapter.isEnabled()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 3);
                }
            }, 0);
        } else {
            // With Bluetooth on, the picker list, the service and the dialog are set up directly;
            // onActivityResult repeats these steps after the user enables Bluetooth.
            List<Player> playerList = getPlayers();
            playerAdapter = new PlayerListAdapter(asBaseActivity(), playerList);
            playerListView.setAdapter(playerAdapter);
            bluetoothService = new BluetoothService(this, messageHandler);
            showPlayerList();
        }
    }

    /**
     * Discovery sends ACTION_FOUND broadcasts to mReceiver, which listenForBluetooth registers,
     * and each accepted device is added to the open list.
     */
    private void showPlayerList() {
        Log.v(TAG, "Showing players dialog.");
        playersDialog.show();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Builds the list of players from the stored players and the bonded devices
     *
     * @return the players to show in the list
     */
    public List<Player> getPlayers() {
        List<Player> scanned = matchRepository.getPlayers();
        scanned.clear();
        List<Player> newPlayers = new ArrayList<Player>();

        // Each bonded device is matched by address against the stored players. A device without a
        // match becomes a new player under header 'B', unless createPlayer rejects its class.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            boolean found = false;
            for (Player p : scanned) {
                if (p.getBluetoothId().equals(device.getAddress())) {
                    p.device = device;
                    p.headerID = 'A';
                    p.header = getString(R.string.players);
                    found = true;
                    break;
                }
            }
            if (!found) {
                Player p = createPlayer(device, 'B', getString(R.string.joueurs));
                if (p != null) {
                    newPlayers.add(p);
                }
            }
        }
        newPlayers.removeAll(scanned); // remove the ones we already have
        List<Player> result = new ArrayList<Player>();
        result.addAll(scanned);
        result.addAll(newPlayers);
        return result;
    }

    /**
     * Only two kinds of device are accepted: a device whose major class is PHONE is marked Phone,
     * and a device whose class is COMPUTER_LAPTOP is marked Tablet. Any other device gives null,
     * and every caller skips a null result.
     */
    public Player createPlayer(BluetoothDevice newDevice, char headerID, String header) {
        Player p = new Player();
        DeviceType deviceType;
        if (newDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
            deviceType = DeviceType.Phone;
        } else if (newDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP) {
            deviceType = DeviceType.Tablet;
        } else {
            return null;
        }
        p.setName(newDevice.getName());
        p.setBluetoothId(newDevice.getAddress());
        p.setPlayerType(PlayerType.Player);
        p.setDeviceType(deviceType);
        p.device = newDevice;
        p.headerID = headerID;
        p.header = header;
        return p;
    }

    // The BroadcastReceiver that listens for discovered devices
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Player p = createPlayer(device, 'B', context.getString(R.string.joueurs));
                if (p != null) {
                    playerAdapter.add(p);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only request code 3, the enable request from initBluetooth, is handled. On RESULT_OK the
        // picker is built the same way initBluetooth builds it. Any other result disposes the game
        // flow, goes to activityClass with CLEAR_TOP and releases the sound and theme singletons.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    List<Player> playerList = getPlayers();
                    playerAdapter = new PlayerListAdapter(asBaseActivity(), playerList);
                    playerListView.setAdapter(playerAdapter);
                    bluetoothService = new BluetoothService(this, messageHandler);
                    showPlayerList();
                } else {
                    if (gameFlow != null)
                        gameFlow.dispose();
                    Intent intent = new Intent(asBaseActivity(), activityClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    SoundManager.getInstance(asBaseActivity()).release();
                    ThemeManager.getInstance(asBaseActivity()).release();

                }
                break;
        }

    }

    /**
     * The progress dialog stays up until a STATE_CONNECTED, device-name or toast message closes
     * it. Cancelling it returns to the menu.
     */
    private void connectToDevice() {
        progressDialog = new ProgressDialog(asBaseActivity());
        progressDialog.setMessage(getString(R.string.connecting_));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            returnToMenu();
            }
        });
        String address = selectedDevice.getAddress();
        // Get the BluetoothDevice object
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        bluetoothService.connect(device);
        // dealer is set here for the connecting side, but the state-change message later replaces
        // it with the value from msg.obj.
        dealer = true;
    }

    @Override
    public void resetBoard() {
        // Also disables chat in the result dialog and closes it, so a new match starts with no
        // result dialog showing.
        super.resetBoard();
        this.userNameView.setText(PreferenceHelper.getUserName(asBaseActivity()));
        opponentDialog.setChatEnabled(false);
        opponentDialog.dismiss();
    }

    @Override
    public void onResume() {
        // Every resume runs resumeMatch, which reregisters the discovery receiver and sets up a
        // match only in the Distributing state.
        super.onResume();
        resumeMatch();
    }

    /**
     * Runs from onResume, STATE_CONNECTED and a completed replay. Any exception is logged and not
     * rethrown, so a missing game state cannot crash the resume.
     */
    private void resumeMatch() {
        try {
            if (gameFlow.getState() == GameState.Distributing) {
                setupMatch();
            }
            listenForBluetooth();
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Only the side with dealer set deals. It calls dealCards and sends each field card as FIELD,
     * so the peer rebuilds the same field through FieldAction. It then begins the draws 300 ms
     * later in playTurn. dealer also chooses whoStarts: 0 when set, 1 otherwise. The local name is
     * sent so the peer can label its opponent (UserNameAction).
     */
    private void setupMatch() {

        if (dealer) {
            dealCards();
            for (Card c : fieldModel.getCards()) {
                sendField(c);
            }
        }

        Player oppo = new Player();
        oppo.setBluetoothId(remoteBluetoothId);
        oppo.setName(remoteName);
        oppo.setPlayerType(PlayerType.Player);

        whoStarts = dealer ? 0 : 1;
        // whoStarts is 0 on the dealer and 1 on the peer, so each device gives the first turn to
        // the dealer's player.
        gameFlow.startBluetoothGame(whoStarts, oppo);

        userHandler = gameFlow.getUserPlayer();
        Player user = userHandler.getPlayer();
        userNameView.setText(user.getName());
        // The local name is sent while the opponent's name view is cleared, and the peer's
        // PlayerName message fills that view later through UserNameAction.
        sendPlayerName(userHandler.getPlayer().getName());

        oppoHandler = gameFlow.getBluetoothPlayer();
        Player oppoPlayer = oppoHandler.getPlayer();
        oppoNameView.setText("");

        // A new Match is made for each setup; moves, field cards and the result are recorded on
        // it.
        match = new Match();
        match.setOppo(oppoPlayer);
        match.setWhoStarts(whoStarts);
        setMatch(match);
        if (dealer) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playTurn();
                }
            }, 300);
        }
    }

    /**
     * Failures while recording the card on match are ignored, so the card is still added to
     * fieldModel and placed on the field.
     */
    private void applyFieldCard(Card card) {

        try {
            match.setCardNumber(card.rank);
            match.setCardType(card.suit);
        } catch (Exception e) {
        }

        fieldModel.add(card);
        fieldView.placeCard(card);
    }

    /**
     * Only the side with dealer set drives the deal. A hand under 3 cards draws one, and the card
     * is added to the hand before userDrawCard returns, so the check below already sees it.
     * Example: a hand at 2 draws its third and reaches 3 while still Distributing. The turn then
     * passes to the other side, and the peer mirrors this through SwitchPlayer. The draw animation
     * calls playTurn again after 50 ms. Once the other hand also holds 3, play starts and a
     * UserTurn notice is sent.
     */
    private void playTurn() {
        TurnHandler currentTurn = gameFlow.getCurrentPlayer();
        if (dealer) {
            // The lock is kept during the draw so that hand taps cannot start a play.
            setActionLocked(true);
            if (currentTurn.getHand().count() < 3) {
                userDrawCard();
            } else {
                // Both hands hold 3 cards, so play begins: the state follows whose turn it is and
                // the peer is told with UserTurn.
                gameFlow.setState(gameFlow.isUserTurn() ? GameState.UserTurn : GameState.Computing);
                sendGameState(GameState.UserTurn);
                setActionLocked(false);
                currentTurn.play();
            }
            if (currentTurn.getHand().count() == 3 && gameFlow.getState() == GameState.Distributing) {
                gameFlow.nextTurn();
                sendSwitchPlayer();
            }
        }
    }

    /**
     * Records a Draw move and adds the card to the current hand before the animation starts. On
     * the user's turn the face image flies to the hand; on the opponent's turn the stub shows the
     * card back, so the opponent's card stays hidden. When the animation ends, the distribution
     * continues through playTurn after 50 ms. Outside distribution, only the dealer advances the
     * turn. drawInProgress is cleared last.
     */
    public void animateDrawCard(final Card card) {
        if (card != null) {
            Move m = new Move();
            m.setMoveType(MoveType.Draw);
            m.setMatch(match);
            m.setPlayer(gameFlow.getCurrentPlayer().getPlayer());
            m.setCardNumber(card.rank);
            m.setCardType(card.suit);
            addMove(m);

            gameFlow.getCurrentPlayer().getHand().add(card);
            final SimpleHandView handView = getActiveHand();
            soundManager.play(asBaseActivity(), SoundManager.drawSoundId);

            final ImageView stub = deckStub;
            final DeckView from = deckView;
            final CardView view = handView.bindCard(card);
            AnimatorSet set;
            if (gameFlow.isUserTurn()) {
                logError("user turn");
                set = ViewAnimations.animateCardFlight(stub, from, view, card.imageRes);
            } else {
                logError("oppo turn");
                stub.setImageResource(R.drawable.s_back);
                set = ViewAnimations.animateMoveToView(stub, from, view);
            }
            set.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        deckStub.setVisibility(View.INVISIBLE);
                        handView.showNextCard();

                        if (gameFlow.getState() == GameState.Distributing) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playTurn();
                                }
                            }, 50);
                        } else if (dealer) {
                            // Only the dealer advances the turn here; the non-dealer follows the
                            // turn changes that arrive as messages.
                            gameFlow.nextTurn();
                        }
                        drawInProgress = false;
                    } catch (Exception ex) {
                        logException(ex);
                    }
                }
            });
        } else {
            logError("Card is null");
        }
    }

    /**
     * Draws a random card on this device and sends it as DRAW, so the peer's DrawCardAction
     * animates the same card.
     */
    public void userDrawCard() {
        Log.i(TAG, "ActionUserDrawCard");

        if (!drawInProgress) {
            // Prevents drawing twice
            drawInProgress = true;
            // drawInProgress is set before drawRandomCard, so a second call made before this
            // draw's animation ends does nothing.
            final Card card = deckModel.drawRandomCard(asBaseActivity());

            if (!deckModel.canPlayMore()) {
                deckView.setVisibility(View.INVISIBLE);
            }
            animateDrawCard(card);
            sendDraw(card);
        }
    }

    /**
     * tryPlayCard returns true for any non-null view, so the UserTurn fallback runs only for a
     * null view.
     */
    public void playUserCard(CardView view) {
        if (!isActionLocked()) {
            // tryPlayCard's throw or take sends PLAY or PlayAndEat itself
            if (tryPlayCard(view, true)) {
                setActionLocked(true);
            } else {
                gameFlow.setState(GameState.UserTurn);
            }
        }
    }

    /**
     * called when the oppo play a card on the field
     *
     * @param cardView the card played by the oppo
     */
    public void onOppoPlayCard(CardView cardView) {
        // user is false, so the card is mirrored onto the field without a PLAY message going back
        // to the peer.
        Log.d(TAG, "meth ActionOppoPlayCard");
        tryPlayCard(cardView, false);
    }

    /**
     * Clears the lock and sets endTurnPending, so the PlayCardAction that follows also sends
     * EndTurn to the peer.
     */
    @Override
    public void playCard(Card card) {
        CardView cardView = getActiveHand().findCardView(card);
        setActionLocked(false);
        endTurnPending = true;
        playUserCard(cardView);
    }

    /**
     * The card must be in the opponent's hand view. A null card or a missing view throws
     * IllegalArgumentException, which the dispatcher logs.
     */
    public void playOppoCard(Card card) {
        if (card == null) {
            throw new IllegalArgumentException("Card is null");
        }
        CardView cardView = opponentHand.findCardView(card);
        if (cardView == null) {
            throw new IllegalArgumentException("CardView is null");
        } else {
            setActionLocked(false);
            onOppoPlayCard(cardView);
        }
    }

    /**
     * Remote take. It mirrors the peer's choice without checking sums, highlights the taken cards
     * and collects them 300 ms later through CardHighlightTask. userTookLast is set false here and
     * true for the user's own valid take, so collectField gives the rest of the field to the side
     * that took last.
     */
    public boolean playAndEatCards(CardView cardView, List<Card> cards) {
        boolean res = false;
        if (cardView != null) {
            final Card card = cardView.getCard();
            selectedCardView = cardView;
            selectedCard = card;
            final ImageView handStub = getActiveHandStub();
            final SimpleHandView activeHand = getActiveHand();
            // True when the current side is the one that did not start. When that side plays its
            // last card with the deck empty, the state becomes End. Example: whoStarts 0,
            // opponent's turn, 1 card in hand, deck empty gives End, and the PlayCardAction that
            // follows collects the field.
            if ((whoStarts == 0 && !gameFlow.isUserTurn()) || (whoStarts == 1 && gameFlow.isUserTurn())) {
                if (gameFlow.getCurrentPlayer().getHand().count() == 1 && !deckModel.canPlayMore()) {
                    gameFlow.setState(GameState.End);
                }
            }
            // Display card image as mask
            handStub.setImageResource(card.imageRes);
            animatePlayCard(cardView, card, activeHand, handStub);

            // The taken cards are copied into an array for highlightCards.
            Card[] group = new Card[cards.size()];
            for (int i = 0; i < cards.size(); i++) {
                group[i] = cards.get(i);
            }
            highlightCards(group);

            userTookLast = false;
            for (Card c : cards) {
                // One CardHighlightTask per taken card runs 300 ms later. It is given false here,
                // while the user's own valid take passes true.
                new Handler().postDelayed(new CardHighlightTask(c, false), 300);
            }
            res = true;
        }
        return res;
    }

    /**
     * Looks for combinations of the card with the field cards and records a ThrowToField move in
     * every case. On the user's turn with a valid combination, the card moves aside, its groups
     * are highlighted and userTookLast is set. Otherwise the card goes to the field. It returns
     * true for any non-null view.
     */
    public boolean tryPlayCard(CardView cardView, boolean user) {
        boolean res = false;
        if (cardView != null) {
            final Card card = cardView.getCard();
            selectedCardView = cardView;
            selectedCard = card;

            selectedCombination = deckModel.findGroups(card, fieldModel.getCards());
            Card[] group = deckModel.findBestGroup(selectedCombination);

            Move m = new Move();
            m.setMatch(match);
            m.setMoveType(MoveType.ThrowToField);
            m.setPlayer(gameFlow.getCurrentPlayer().getPlayer());
            m.setCardNumber(card.rank);
            m.setCardType(card.suit);

            addMove(m);

            final ImageView handStub = getActiveHandStub();
            final SimpleHandView activeHand = getActiveHand();
            if ((whoStarts == 0 && !gameFlow.isUserTurn()) || (whoStarts == 1 && gameFlow.isUserTurn())) {
                if (gameFlow.getCurrentPlayer().getHand().count() == 1 && !deckModel.canPlayMore()) {
                    gameFlow.setState(GameState.End);
                }
            }

            // Display card image as mask
            handStub.setImageResource(card.imageRes);
            if (gameFlow.isUserTurn()) {
                if (selectedCombination.valid) {
                    animatePlayCard(cardView, card, activeHand, handStub);
                    highlightGroups(selectedCombination);

                    userTookLast = true;
                    // With a single group, or with AUTO_COLLECT on, the best group is collected
                    // automatically after 300 ms. Otherwise the user picks field cards, which
                    // onCardSelected handles.
                    if (selectedCombination.getAllGroups().size() == 1 || PreferenceHelper.getBoolean(asBaseActivity(), "AUTO_COLLECT")) {
                        // show the highlighted cards briefly, then auto collect
                        for (final Card c : group) {
                            new Handler().postDelayed(new CardHighlightTask(c, true), 300);
                        }
                    }
                } else {
                    animateCardToField(cardView, card, activeHand, handStub, user);
                }
            } else {
                animateCardToField(cardView, card, activeHand, handStub, user);
            }
            res = true;
        }
        return res;
    }

    /**
     * The stub is moved by a third of the card height: up for the user and down for the opponent.
     * Example: a card 120 px high moves the stub by -40 on the user's turn and by 40 otherwise.
     */
    private void animatePlayCard(final CardView cardView, final Card card, SimpleHandView handView, final ImageView imageView) {
        // First we align the imageview under the cardView so that animations have the right start
        alignStub(imageView, cardView);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 1. Show imageView under target cardView
                imageView.setVisibility(View.VISIBLE);

                // 2. Hide target cardview
                cardView.setVisibility(View.INVISIBLE);

                // 3. animate the imageview to the side and play the "play" sound
                soundManager.play(asBaseActivity(), SoundManager.playSoundId);
                int height = gameFlow.isUserTurn() ? -cardView.getHeight() / 3 : cardView.getHeight() / 3;
                ViewAnimations.animateTranslateY(imageView, height);
            }
        }, 0);

    }

    /**
     * When the move ends the lock is cleared and the card joins fieldModel and the field. Outside
     * Distributing, a user card is sent as PLAY and a PlayCardAction is queued to finish the turn.
     * selectedCardView is read when the animation ends, not when it starts.
     */
    private void animateCardToField(final CardView cardView, final Card card, SimpleHandView handView, final ImageView handStub, final boolean fromUser) {
        // Card is the card played

        // We now find an empty slot on the field
        final FieldCardView to = fieldView.getNextSlot();

        // First we align the imageview under the cardView so that animations have the right start
        alignStub(handStub, cardView);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // 1. Show imageView under target cardView
                handStub.setVisibility(View.VISIBLE);

                // 2. Hide target cardview
                cardView.setVisibility(View.INVISIBLE);

                // 3. animate the imageview to the field and play the "play" sound
                soundManager.play(asBaseActivity(), SoundManager.playSoundId);

                ViewAnimations.animateMoveAndFade(handStub, cardView, to, 0.6f).addListener(new AnimationEndListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            resetHandStub();
                            // 4. Once the 'to' view has been totally shown set it in its final state:
                            setActionLocked(false);
                            fieldModel.add(card);
                            fieldView.placeCard(card, to);
                            if (gameFlow.getState() != GameState.Distributing) {
                                if (fromUser) {
                                    sendPlay(card);
                                }
                                PlayCardAction action = new PlayCardAction();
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
     * Shows each player's name and an icon for a Phone or Tablet; any other device type keeps the
     * icon set in the layout.
     */
    class PlayerListAdapter extends ArrayAdapter<Player> {
        public PlayerListAdapter(Context context, List<Player> items) {
            super(context, android.R.layout.activity_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View customView = inflater.inflate(R.layout.list_item_player, parent, false);
            TextView tv = customView.findViewById(R.id.name);
            final ImageView icon = customView.findViewById(R.id.icon);

            Player player = getItem(position);
            try {
                tv.setText(player.getName());
                if (player.getDeviceType() == DeviceType.Phone) {
                    icon.setImageResource(R.drawable.phone);
                } else if (player.getDeviceType() == DeviceType.Tablet) {
                    icon.setImageResource(R.drawable.ic_tablet);
                }
            } catch (Exception e) {
            }

            return customView;
        }


    }

    /**
     * The turn is first switched when needed so that the current side matches userTookLast. The
     * card-back image then hops from each filled card to the next and finally into the collected
     * pile. EndMatchAction is queued last, so finishRound runs after the last hop, or at once when
     * the field is empty.
     */
    public void collectField() {
        // Example: when userTookLast is true but it is the opponent's turn, the turn is advanced
        // once, so the points and the pile go to the side that took last.
        if (userTookLast && !gameFlow.isUserTurn() || !userTookLast && gameFlow.isUserTurn()) {
            gameFlow.nextTurn();
        }
        List<CardView> cards = new ArrayList<CardView>();
        for (FieldCardView c : fieldView.getCardViews()) {
            if (c.state == CardState.Filled) {
                cards.add(c);
            }
        }
        Card[] playedCards = new Card[cards.size()];
        for (int i = 0; i < cards.size(); i++) {
            CardView c = cards.get(i);
            playedCards[i] = c.getCard();
        }

        // The points of the remaining field cards go to the current side, which the turn switch
        // above has already set.
        addPoints(Deck.scoreGroups(playedCards));
        // nothing left on the field to collect
        if (cards.isEmpty()) {
            actionQueue.add(new EndMatchAction());
            return;
        }

        ImageView from = getInactiveHandStub();
        alignStub(from, cards.get(0));

        getInactiveHandStub().setImageResource(R.drawable.s_back);

        View to = cards.get(0);
        to.setVisibility(View.INVISIBLE);

        // Builds a hop chain: with 3 filled cards the hops are card 0 to 1, card 1 to 2, and a
        // final hop from card 2 to the collected pile. The first card is hidden up front because
        // the stub covers it.
        for (int i = 0; i + 1 < cards.size(); i++) {
            CollectCardAction action = new CollectCardAction();
            action.fromView = cards.get(i);
            action.toView = cards.get(i + 1);

            action.imageView = getInactiveHandStub();

            actionQueue.add(action);
        }
        CollectCardAction action = new CollectCardAction();
        action.fromView = cards.get(cards.size() - 1);
        action.hideTarget = false;

        action.imageRes = R.drawable.s_back;

        action.imageView = getInactiveHandStub();

        action.toView = getActiveWanCards();

        actionQueue.add(action);

        actionQueue.add(new EndMatchAction());
    }

    /**
     * Queued after the collect actions, so the dispatcher calls finishRound only after the last
     * collect action has run.
     */
    class EndMatchAction extends GameAction {

        @Override
        public void execute() {
            finishRound();
        }
    }

    protected void finishRound() {
        // Round points decide the result. A draw or a user win sets whoStarts 0, and a loss sets
        // it 1. A win or loss adds one to that side's series score, and a series score reaching
        // matchesNumber sets the group state.
        boolean userWin = userMatchPoints > oppoMatchPoints;
        String message;

        if (userMatchPoints == oppoMatchPoints) {
            message = getString(R.string.draw_game);
            whoStarts = 0;
            SoundControls.playRandomWinSound(asBaseActivity());
            opponentDialog.findViewById(R.id.top_bar).setBackgroundResource(R.drawable.border_gold_top_rounded);
            match.setMatchResult(MatchState.Draw);
        } else if (userWin) {
            whoStarts = 0;
            message = getString(R.string.you_win);
            match.setMatchResult(MatchState.Win);
            ++userScore;
            if (userScore >= matchesNumber) {
                SoundControls.playSound(getBaseContext(), SoundManager.soundIdMap.get(R.raw.win));
                matchGroup.setMatchState(MatchState.Win);
            } else {
                SoundControls.playRandomLoseSound(asBaseActivity());
            }
            opponentDialog.findViewById(R.id.top_bar).setBackgroundResource(R.drawable.border_gold_top_rounded);
        } else {
            whoStarts = 1;
            message = getString(R.string.you_loose);
            match.setMatchResult(MatchState.Lose);
            ++oppoScore;
            if (oppoScore >= matchesNumber) {
                SoundControls.playSound(getBaseContext(), SoundManager.soundIdMap.get(R.raw.lose));
                matchGroup.setMatchState(MatchState.Lose);
            } else {
                SoundControls.playRandomWinSound(asBaseActivity());
            }
            opponentDialog.findViewById(R.id.top_bar).setBackgroundResource(R.drawable.border_holo_red_top_rounded);
        }
        setScores(userScore, oppoScore, matchesNumber);

        // At the end of a series the yes button reads Rejouer. The result dialog is shown by the
        // ad listener when an ad is loaded and shown; otherwise it is shown 300 ms later and a new
        // ad is loaded.
        boolean gameFinished = userScore >= matchesNumber || oppoScore >= matchesNumber;
        if (gameFinished) {
            opponentDialog.getYesButton().setText(R.string.rejouer);
        }
        opponentDialog.setTitle(message);

        opponentDialog.setResult(match.getMatchResult());

        if (gameFinished) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                opponentDialog.showDelayed(300);
                loadInterstitial();
            }
        } else {
            opponentDialog.showDelayed(300);
        }
    }

    /**
     * Sets busy and sends REPLAY; see ReplayAction. dealer is taken from match.isUserWin(), so
     * the winner deals the next round; after a draw the side that dealt deals again. After a
     * finished series the scores start again at 0-0 and the yes button reads Continuer.
     */
    @Override
    public void startNextRound() {
        if (userScore >= matchesNumber || oppoScore >= matchesNumber) {
            setScores(0, 0, matchesNumber);
            opponentDialog.getYesButton().setText(R.string.continuer);
        }
        opponentDialog.setUserMessage(R.string.je_veux_rejouer_);
        opponentDialog.getYesButton().setEnabled(false);
        // Example: after a loss, isUserWin is false and the result is Lose, so dealer becomes
        // false and the peer, which won, deals.
        dealer = match.isUserWin() || (match.getMatchResult() == MatchState.Draw && dealer);
        setBusy(true);
        onRoundStart();
    }

    /**
     * Leaves for the menu and then sends QUIT, so the peer runs QuitAction.
     */
    @Override
    public void onDialogClosed() {
        returnToMenu();
        onLeave();
    }

    /**
     * imageView is taken from getActiveHandStub() when the action is built, not when it runs.
     * While collecting is set, other collect actions and PlayCardActions are held; when the
     * animation ends the flag is cleared and dispatchTask is posted again. hideTarget false keeps
     * the pile visible on the final hop, and imageRes 0 keeps the current image. A FieldCardView
     * target is removed from fieldModel and emptied.
     */
    class CollectCardAction extends GameAction {
        public int imageRes;
        View fromView;
        View toView;
        boolean hideTarget = true;
        ImageView imageView = getActiveHandStub();

        @Override
        public void execute() {
            Log.d("", "CollectCardAction#execute");
            Log.d("", "Do CollectCard");
            collecting = true;
            if (imageRes != 0) {
                imageView.setImageResource(imageRes);
            }
            // The move animation starts in a posted runnable. collecting is already set, so the
            // dispatcher holds the next collect or PlayCardAction until this animation ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SoundControls.playSound(asBaseActivity(), SoundManager.transitSoundId);
                    AnimatorSet aset = ViewAnimations.animateMoveAndGrow(imageView, fromView, toView);
                    aset.addListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            // 4. Hide field cards.
                            if (hideTarget) {
                                toView.setVisibility(View.INVISIBLE);
                            }

                            if (toView instanceof FieldCardView) {
                                FieldCardView cardView = (FieldCardView) toView;
                                fieldModel.remove(cardView.getCard());
                                fieldView.setCardState(cardView, CardState.None);
                            }
                            collecting = false;
                            new Handler().postDelayed(dispatchTask, 0);
                        }
                    });
                }
            }, 0);
        }
    }

    /**
     * Finishes a play on either side. It clears the field selection, removes the card from the
     * current hand and resets the stub. Then the state decides the next step: End collects the
     * field, an empty hand after the second player's card starts a new deal through playTurn, and
     * any other case advances the turn.
     */
    class PlayCardAction extends GameAction {
        public CardView cardView;

        @Override
        public void execute() {
            Log.d("", "EndTurnAction#execute");

            // S'il y a des cartes sélectionnées, les désélectionner
            if (!selectedCards.isEmpty()) {
                for (FieldCardView v : fieldView.getCardViews()) {
                    if (v.state == CardState.Highlighted) {
                        fieldView.setCardState(v, CardState.Filled);
                    }
                    if (v.state == CardState.UnHighlighted) {
                        fieldView.setCardState(v, CardState.Filled);
                    }
                    if (v.state == CardState.Selected) {
                        fieldView.setCardState(v, CardState.None);
                    }
                    v.hideHint();
                    v.setAlpha(0.6f);
                }
                selectedCards.clear();
                selectedCard = null;
            }

            setActionLocked(false);
            TurnHandler currentTurn = gameFlow.getCurrentPlayer();
            currentTurn.getHand().remove(cardView.getCard());
            getActiveHand().hideCard(cardView);
            resetHandStub();
            sumReached = false;
            if (gameFlow.getState() == GameState.End) {
                collectField();
            } else if ((whoStarts == 0 && !gameFlow.isUserTurn()) || (whoStarts == 1 && gameFlow.isUserTurn())) {
                // When the second player's hand is empty, both hands are empty, so the turn passes
                // and Distributing lets the dealer's playTurn deal three new cards each.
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
                    if (endTurnPending) {
                        sendEndTurn();
                        endTurnPending = false;
                    }
                    gameFlow.nextTurn();
                }
            } else {
                if (endTurnPending) {
                    sendEndTurn();
                    endTurnPending = false;
                }
                gameFlow.nextTurn();
            }
        }
    }

    /**
     * The list of the cards over the playing field that the user have selected
     */
    List<CardView> selectedCards = new ArrayList<CardView>();

    @Override
    protected void onCardSelected(FieldCardView cardView) {
        if (!sumReached) {

            switch (cardView.state) {
                case Highlighted:

                    // Set state to selected
                    fieldView.setCardState(cardView, FieldCardView.CardState.Selected);
                    cardView.setImageHint(R.drawable.ic_valid);

                    // Validation :
                    // List of selected cards (selectedCards) and selected hand card (selectedCard)
                    selectedCards.add(cardView);

                    // Calculate sum of selectedCards and selectedCard
                    int sum = selectedCard.rank;

                    for (int i = 0; i < selectedCards.size(); i++) {
                        CardView c = selectedCards.get(i);
                        sum += c.getCard().rank;
                    }

                    if (sum == 15) {
                        sumReached = true;
                        // Lock the remaining field cards
                        for (FieldCardView f : fieldView.getCardViews()) {
                            if (f.state == CardState.Highlighted || f.state == CardState.UnHighlighted) {
                                f.hideHint();
                                f.setAlpha(.6f);
                            }
                        }

                        Card[] playedCards = new Card[selectedCards.size() + 1];
                        for (int i = 0; i < selectedCards.size(); i++) {
                            CardView c = selectedCards.get(i);
                            playedCards[i] = c.getCard();
                        }
                        playedCards[selectedCards.size()] = selectedCard;

                        // A take mirrored from the peer (its turn) is not sent back to it.
                        if (gameFlow.isUserTurn()) {
                            // PlayAndEat is sent before the collect actions are queued, so the
                            // peer can mirror the take while this side animates it.
                            sendPlayAndEat(selectedCard, selectedCards);
                        }

                        addPoints(Deck.scoreGroups(playedCards));

                        // The first hop goes from the hand stub to the first selected card, the
                        // next hops go from card to card, and the last hop goes to the collected
                        // pile. The PlayCardAction queued last finishes the turn after the cards
                        // are collected.
                        CollectCardAction action = new CollectCardAction();
                        action.fromView = getActiveHandStub();
                        action.toView = selectedCards.get(0);
                        actionQueue.add(action);

                        for (int i = 0; i + 1 < selectedCards.size(); i++) {
                            CollectCardAction chainAction = new CollectCardAction();
                            chainAction.fromView = selectedCards.get(i);
                            chainAction.toView = selectedCards.get(i + 1);
                            actionQueue.add(chainAction);
                        }

                        CollectCardAction lastAction = new CollectCardAction();
                        lastAction.fromView = selectedCards.get(selectedCards.size() - 1);
                        lastAction.hideTarget = false;

                        lastAction.imageRes = R.drawable.s_back;

                        lastAction.toView = getActiveWanCards();

                        actionQueue.add(lastAction);

                        PlayCardAction playCardAction = new PlayCardAction();
                        playCardAction.cardView = selectedCardView;
                        actionQueue.add(playCardAction);
                    } else {
                        for (FieldCardView f : fieldView.getCardViews()) {
                            if (f.state == CardState.Highlighted) { // only consider highlighted ones
                                // missingRank is the rank that would complete 15 with one more
                                // card. Example: a sum of 10 gives 5, so every highlighted card
                                // whose rank is not 5 is dimmed to UnHighlighted.
                                int missingRank = 15 - sum;
                                if (missingRank != f.getCard().rank) {
                                    fieldView.setCardState(f, CardState.UnHighlighted);
                                    f.setAlpha(.6f);
                                }
                            }
                        }
                    }

                    break;
                // Deselecting restores the highlight, recomputes the groups so dimmed cards show
                // again, and drops the card from selectedCards; this case then falls through to
                // the break in default.
                case Selected:
                    fieldView.setCardState(cardView, FieldCardView.CardState.Highlighted);
                    cardView.hideHint();
                    highlightGroups(selectedCombination);
                    selectedCards.remove(cardView);
                default:
                    break;
            }
        }
    }


    @Override
    public void accept(FieldCardView cardView) {
        if (gameFlow.isUserTurn()) {
            onCardSelected(cardView);
        }
    }

    @Override
    public boolean matches(CardView cardView) {
        if (!isActionLocked() && gameFlow.isUserTurn()) {
            gameFlow.setState(GameState.Computing);
            if (tryPlayCard(cardView, true)) {
                setActionLocked(true);
            } else {
                gameFlow.setState(GameState.UserTurn);
            }
        }
        return false;
    }

    public boolean isActionLocked() {
        // Logs every read, including the repeated checks the dispatcher makes every 10 ms while a
        // PlayAction is waiting.
        Log.d(TAG, "ActionPlayCardLocked : " + actionLocked);
        return actionLocked;
    }

    public void setActionLocked(boolean actionLocked) {
        this.actionLocked = actionLocked;
    }

    /**
     * A unit of work in actionQueue. execute runs on the UI thread from the dispatcher, and an
     * action may add further actions while it runs.
     */
    abstract class GameAction {
        public abstract void execute();
    }
}
