/*
 * Each test opens the Bluetooth game from the menu with Robolectric and drives it as the other
 * phone. connect() makes this phone connect and deal; accept() makes the peer connect in and deal.
 * Messages travel as lines ending in '#': send writes into the socket's input feeder, and written
 * drains its output sink into one growing buffer. The service runs its own threads, so every wait
 * goes through pump, which idles the main looper, sleeps, and picks up the connected socket by
 * reflection once it exists. tearDown resets the app singletons so each test starts with a fresh
 * TurnManager, database and sound state.
 */
package com.weltadex.juugo.controller;

import static com.weltadex.juugo.controller.DeckCards.card;
import static com.weltadex.juugo.controller.DeckCards.cards;
import static com.weltadex.juugo.controller.DeckCards.emptyDeck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.bluetooth.BluetoothService;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.PlayerType;
import com.weltadex.juugo.fonts.GameState;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.Card.Suit;
import com.weltadex.juugo.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The Bluetooth game. Robolectric's shadow adapter stands in for the phone's Bluetooth, and the
 * test plays the second phone: it writes protocol lines into the socket and reads what the game
 * wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBluetoothControllerTest {

    /**
     * The peer device's address; tests also look up the stored player by it.
     */
    private static final String PEER_ADDRESS = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private GameBluetoothController game;
    /**
     * Stays null until accept() receives a connection or pump finds the service's connected
     * socket.
     */
    private BluetoothSocket socket;
    /**
     * Everything the game has written so far. The sink is consumed as it is read, so the text is
     * kept here, and tests use substring(before) to see only newer output.
     */
    private final StringBuilder written = new StringBuilder();

    @Before
    public void setUp() {
        // Granted so that the game's adapter calls are allowed under the runtime Bluetooth
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // A smart-phone class, so the players dialog lists the peer.
        peer = device(PEER_ADDRESS, "Peer", BluetoothClass.Device.PHONE_SMART);
    }

    @After
    public void tearDown() {
        // Without this, the next test would get the previous game's TurnManager, database and
        // sound state.
        Singletons.reset();
    }

    @Test
    public void withBluetoothOffTheEnableRequestIsSentAndARefusalReturnsToTheMenu() {
        shadowOf(adapter).setEnabled(false);
        open();
        idle();

        // The game is expected to ask for Bluetooth with request code 3; a cancelled result must
        // send it back to the menu.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(3, request.requestCode);
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertReturnedToMenu();
        // A refusal also releases the sound map and the theme singleton.
        assertTrue(SoundManager.soundIdMap.isEmpty());
        assertNull(ReflectionHelpers.getStaticField(ThemeManager.class, "instance"));
    }

    @Test
    public void onceEnabledThePlayersDialogListsPhonesAndLaptopsAndFindsMore() {
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice laptop = device("00:11:22:33:44:66", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP);
        BluetoothDevice headset = device("00:11:22:33:44:77", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        // Three bonded devices, but only the phone and the laptop are expected in the list; the
        // headset is left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(peer, laptop, headset)));
        open();
        idle();
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);

        Dialog players = ShadowDialog.getLatestDialog();
        assertTrue(players.isShowing());
        assertTrue(adapter.isDiscovering());
        ListView list = players.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(R.id.icon);
            // Each row is read as its name plus ":" plus the resource id of its icon.
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + ":" + shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Bonded devices come from a HashSet, so their order is not fixed; sorting makes the
        // comparison stable.
        rows.sort(null);
        assertEquals(Arrays.asList("Laptop:" + R.drawable.ic_tablet, "Peer:" + R.drawable.phone), rows);

        // A found cellular phone joins the list and a found loudspeaker does not, so the count
        // goes from 2 to 3.
        found(device("00:11:22:33:44:88", "Other", BluetoothClass.Device.PHONE_CELLULAR));
        found(device("00:11:22:33:44:99", "Speaker", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER));
        assertEquals(3, list.getAdapter().getCount());

        players.findViewById(R.id.bt).performClick();
        Intent discoverable = shadowOf(game).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The discoverability request asks for 60 seconds.
        assertEquals(60, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    @Test
    public void withoutBluetoothTheGameSaysSoAndReturnsToTheMenu() {
        // This flag is static in the shadow; with Bluetooth unsupported, a toast is expected
        // before the game goes back to the menu.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth n'est pas support"));
        assertReturnedToMenu();
    }

    @Test
    public void theConnectingPhoneDealsToThePeer() {
        connect();

        assertFalse(ReflectionHelpers.<ProgressDialog>getField(game, "progressDialog").isShowing());
        // split drops the empty string after the final '#', so each element is one message.
        List<String> messages = Arrays.asList(written().split("#"));
        // Expected order: one FIELD line per field card, the user name from the preference, this
        // phone's hand as DRAW lines, SwitchPlayer, the peer's hand, SwitchPlayer, then the turn
        // given to this phone.
        List<String> expected = new ArrayList<>();
        for (Card card : game.fieldModel.getCards()) {
            expected.add("FIELD-" + card.rank + "-" + card.suit);
        }
        expected.add("PlayerName-Ali");
        for (Card card : game.gameFlow.getPlayer(0).getHand().getCards()) {
            expected.add("DRAW-" + card.rank + "-" + card.suit);
        }
        expected.add("SwitchPlayer");
        for (Card card : game.gameFlow.getPlayer(1).getHand().getCards()) {
            expected.add("DRAW-" + card.rank + "-" + card.suit);
        }
        expected.add("SwitchPlayer");
        expected.add("ChangeGameState-UserTurn");
        assertEquals(expected, messages);
        assertEquals(4, game.fieldModel.count());
        // Once connected, the peer is stored as a player under its address, named after the
        // device.
        assertEquals("Peer", GameDatabase.getInstance(context).getPlayerByTypeAndBluetoothId(PlayerType.Player, PEER_ADDRESS).getName());
    }

    @Test
    @Config(shadows = UnreachableSocket.class)
    public void aConnectionThatFailsReopensThePlayersDialog() {
        openConnectable();
        Dialog players = ShadowDialog.getLatestDialog();
        ListView list = players.findViewById(R.id.listView1);
        // Clicking the only row starts the connection, which the shadow makes fail.
        list.performItemClick(null, 0, 0);
        assertFalse(players.isShowing());
        // A progress alert is expected while the connection is attempted.
        assertEquals("Connexion…", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // The failure must bring the players dialog back, with no game state set.
        pump(players::isShowing);
        assertNull(game.gameFlow.getState());
    }

    @Test
    @Config(shadows = FallbackSocket.class)
    public void aConnectionThroughTheFallbackSocketDeals() {
        // refused is static and survives from earlier tests, so it is cleared before the first
        // attempt.
        FallbackSocket.refused = false;
        connect();

        // True here means the first socket failed and the fallback connection then dealt.
        assertTrue(FallbackSocket.refused);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(written().startsWith("FIELD-"));
        assertTrue(written().endsWith("SwitchPlayer#ChangeGameState-UserTurn#"));
    }

    @Test
    @Config(shadows = NoListeningAdapter.class)
    public void withoutListeningTheConnectionStillDeals() {
        // The outgoing connection does not depend on a server socket, so dealing still completes.
        connect();

        assertTrue(written().endsWith("SwitchPlayer#ChangeGameState-UserTurn#"));
    }

    @Test
    public void aTakeThroughPlayCardIsSentOnce() {
        accept();
        // The peer deals: two field cards, one card for player 1 (the peer), then two for player 0
        // (this phone). The peer then gives the turn to itself.
        send("FIELD-5-Copas", "FIELD-3-Bastos", "DRAW-11-Copas", "SwitchPlayer", "DRAW-10-Oros", "DRAW-11-Oros",
                "SwitchPlayer", "ChangeGameState-UserTurn");
        // The peer's UserTurn shows up here as Computing, the state of waiting on the other side.
        pump(() -> game.gameFlow.getState() == GameState.Computing && game.gameFlow.getPlayer(0).getHand().count() == 2);
        send("PLAY-11-Copas");
        pump(() -> game.gameFlow.getState() == GameState.UserTurn);
        int before = written().length();

        // With the 11 of Copas thrown by the peer, the field holds the 5 of Copas, the 3 of Bastos
        // and the 11 of Copas.
        game.playCard(card(10, Suit.Oros));
        pump(() -> !game.gameFlow.isUserTurn());
        // The exact tail proves the take is written once, followed by one EndTurn.
        assertEquals("PlayAndEat-10-Oros-5-Copas#EndTurn#", written().substring(before));
    }

    @Test
    public void thePeersDealAndPlaysAreMirroredAndTheRoundEnds() {
        accept();
        send("FIELD-5-Copas", "FIELD-1-Copas", "FIELD-7-Copas", "FIELD-12-Copas", "PlayerName-Karim",
                "DRAW-11-Bastos", "DRAW-7-Espadas", "SwitchPlayer", "DRAW-10-Oros", "DRAW-2-Oros", "SwitchPlayer",
                "ChangeGameState-UserTurn");
        pump(() -> game.gameFlow.getState() == GameState.Computing && game.gameFlow.getPlayer(0).getHand().count() == 2);
        // The field keeps the order the FIELD lines arrived in.
        assertEquals(cards(card(5, Suit.Copas), card(1, Suit.Copas), card(7, Suit.Copas), card(12, Suit.Copas)), game.fieldModel.getCards());
        assertEquals(cards(card(11, Suit.Bastos), card(7, Suit.Espadas)), game.gameFlow.getPlayer(1).getHand().getCards());
        assertEquals(cards(card(10, Suit.Oros), card(2, Suit.Oros)), game.gameFlow.getPlayer(0).getHand().getCards());
        assertEquals("Karim", ((TextView) game.oppoNameView).getText().toString());
        // The PlayerName line renames both the opponent label and the stored player.
        assertEquals("Karim", GameDatabase.getInstance(context).getPlayerByTypeAndBluetoothId(PlayerType.Player, PEER_ADDRESS).getName());
        // Empties the deck so that no further hands are dealt after these two cards each.
        emptyDeck();

        send("PLAY-11-Bastos");
        pump(() -> game.gameFlow.getState() == GameState.UserTurn);
        // The peer's thrown card lands on the field.
        assertTrue(game.fieldModel.getCards().contains(card(11, Suit.Bastos)));

        // the 10 of Oros takes the 5
        tap(card(10, Suit.Oros));
        pump(() -> !game.gameFlow.isUserTurn());
        assertTrue(written().endsWith("PlayAndEat-10-Oros-5-Copas#"));
        // The test expects 11 points for this take.
        assertEquals(11, game.userMatchPoints);

        // the peer's 7 takes the ace and the 7
        send("PlayAndEat-7-Espadas-1-Copas-7-Copas");
        pump(() -> game.gameFlow.getState() == GameState.UserTurn);
        assertEquals(cards(card(12, Suit.Copas), card(11, Suit.Bastos)), game.fieldModel.getCards());
        // The peer's take counts for the opponent, with 3 points expected.
        assertEquals(3, game.oppoMatchPoints);
        // A take received from the peer is not written back to it.
        assertFalse(written().contains("PlayAndEat-7"));

        // the last card: the field left goes to the peer, who took last
        tap(card(2, Suit.Oros));
        pump(() -> game.opponentDialog.isShowing());
        assertTrue(written().endsWith("PLAY-2-Oros#"));
        assertEquals(11, game.userMatchPoints);
        // The 3 points of the peer's take plus 4 for the cards left on the field; with 11 against
        // 7, the round is won and the series score becomes 1.
        assertEquals(3 + 4, game.oppoMatchPoints);
        assertEquals("Vous avez gagné !", ((TextView) game.opponentDialog.findViewById(R.id.title)).getText().toString());
        assertEquals("1", game.userScoreView.getText().toString());
    }

    @Test
    public void aLastTakeThatEmptiesTheFieldEndsTheRound() {
        accept();
        // The peer holds the 10 of Copas and this phone holds the 10 of Oros, with three cards on
        // the field.
        send("FIELD-5-Copas", "FIELD-3-Bastos", "FIELD-2-Espadas", "DRAW-10-Copas", "SwitchPlayer", "DRAW-10-Oros",
                "SwitchPlayer", "ChangeGameState-UserTurn");
        pump(() -> game.gameFlow.getState() == GameState.Computing && game.gameFlow.getPlayer(0).getHand().count() == 1);
        emptyDeck();
        // The peer's 10 takes the 3 and the 2, leaving only the 5 of Copas on the field.
        send("PlayAndEat-10-Copas-3-Bastos-2-Espadas");
        pump(() -> game.gameFlow.getState() == GameState.UserTurn);

        // Taking the last field card with the last card in hand ends the round with the field
        // empty.
        tap(card(10, Suit.Oros));
        pump(() -> game.opponentDialog.isShowing());
        assertEquals(0, game.fieldModel.count());
        assertEquals(11, game.userMatchPoints);
        assertEquals(3, game.oppoMatchPoints);
    }

    @Test
    public void chatGoesBothWays() {
        connect();

        game.findViewById(R.id.chat_action).performClick();
        idle();
        PopupWindow pager = latestPopup();
        assertTrue(pager.isShowing());
        ((ListView) pager.getContentView().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        assertFalse(pager.isShowing());
        assertTrue(bubble("userChatPopup").isShowing());
        assertEquals(context.getResources().getStringArray(R.array.chat_messages)[1], bubbleText("userChatPopup"));
        assertTrue(written().endsWith("CHAT-msg_1#"));

        game.findViewById(R.id.chat_action).performClick();
        idle();
        ((GridView) latestPopup().getContentView().findViewById(R.id.gridView1)).performItemClick(null, 3, 3);
        // The expected drawable is the id 3 past ic_emoji_anger, matching grid position 3.
        assertEquals(R.drawable.ic_emoji_anger + 3, bubbleEmoji("userChatPopup"));
        assertTrue(written().endsWith("CHAT-emoji_3#"));

        send("CHAT-msg_0");
        // An incoming text key shows in the opponent's bubble as the matching message.
        pump(() -> "Bonjour !".equals(bubbleText("oppoChatPopup")));
        assertTrue(bubble("oppoChatPopup").isShowing());
        send("CHAT-emoji_2");
        pump(() -> bubbleEmoji("oppoChatPopup") == R.drawable.ic_emoji_anger + 2);
    }

    @Test
    public void rejouerWaitsForThePeerThenTheNextRoundIsDealt() {
        connect();
        endRound(20, 10);

        game.opponentDialog.getYesButton().performClick();
        assertTrue(written().endsWith("REPLAY#"));
        // The yes button is disabled while waiting, and the user's wish is shown in the dialog.
        assertFalse(game.opponentDialog.getYesButton().isEnabled());
        assertEquals("Je veux rejouer !", ((TextView) game.opponentDialog.findViewById(R.id.user_msg)).getText().toString());
        int before = written().length();

        send("REPLAY");
        pump(() -> written().substring(before).contains("FIELD"));
        // The peer's REPLAY is answered by a second REPLAY before the new deal's FIELD lines; the
        // dialog closes and the state is Distributing.
        assertTrue(written().substring(before).startsWith("REPLAY#FIELD-"));
        assertFalse(game.opponentDialog.isShowing());
        assertEquals(GameState.Distributing, game.gameFlow.getState());
    }

    @Test
    public void afterADrawTheSameSideDealsAgain() {
        connect();
        endRound(50, 50);

        // After a 50–50 round, the connecting phone is expected to deal again; pump's own
        // assertion checks that FIELD lines follow the peer's REPLAY.
        game.opponentDialog.getYesButton().performClick();
        int before = written().length();
        send("REPLAY");
        pump(() -> written().substring(before).contains("FIELD"));
    }

    @Test
    public void rejouerAfterAFinishedSeriesStartsItAgainAtNil() {
        connect();
        // 9 rounds won out of 10, so winning the next one finishes the series.
        game.setScores(9, 0, 10);
        endRound(20, 10);
        assertEquals("10", game.userScoreView.getText().toString());
        // The yes button label switches once the series is finished.
        assertEquals("Rejouer", game.opponentDialog.getYesButton().getText().toString());

        game.opponentDialog.getYesButton().performClick();
        int before = written().length();
        send("REPLAY");
        pump(() -> written().substring(before).contains("FIELD"));
        // The peer's REPLAY after a finished series sets both scores back to 0 and restores the
        // usual button label.
        assertEquals("0", game.userScoreView.getText().toString());
        assertEquals("0", game.oppoScoreView.getText().toString());
        assertEquals("Continuer", game.opponentDialog.getYesButton().getText().toString());

        endRound(20, 10);
        assertEquals("1", game.userScoreView.getText().toString());
        assertEquals("Continuer", game.opponentDialog.getYesButton().getText().toString());
    }

    @Test
    public void thePeersReplayShowsAndOursStartsTheRound() {
        accept();
        endRound(10, 20);

        send("REPLAY");
        // The peer's REPLAY arrives first and only shows its wish in the still open dialog.
        pump(() -> "Je veux rejouer !".equals(((TextView) game.opponentDialog.findViewById(R.id.oppo_msg)).getText().toString()));
        assertTrue(game.opponentDialog.isShowing());

        game.opponentDialog.getYesButton().performClick();
        assertTrue(written().endsWith("REPLAY#"));
        send("REPLAY");
        pump(() -> !game.opponentDialog.isShowing() && game.gameFlow.getState() == GameState.Distributing);
        // On the accepting side, the new round waits for the peer's deal, so the field stays
        // empty.
        assertEquals(0, game.fieldModel.count());
    }

    @Test
    public void leavingAfterTheRoundSendsQuit() {
        connect();
        endRound(20, 10);

        game.opponentDialog.findViewById(R.id.no).performClick();

        assertReturnedToMenu();
        // The no button writes QUIT before returning to the menu.
        assertTrue(written().endsWith("QUIT#"));
    }

    @Test
    public void aQuitFromThePeerStopsTheGame() {
        connect();

        send("QUIT");
        // The player-left alert is told apart from other dialogs by its body view.
        pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.body) != null && ShadowDialog.getLatestDialog().isShowing());
        assertPlayerLeft();
    }

    @Test
    public void aWriteThatFailsStopsTheGame() throws IOException {
        connect();
        // Closing the sink makes the next write to the socket fail.
        shadowOf(socket).getOutputStreamSink().close();

        game.findViewById(R.id.chat_action).performClick();
        idle();
        ((ListView) latestPopup().getContentView().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.body) != null && ShadowDialog.getLatestDialog().isShowing());
        assertPlayerLeft();
    }

    @Test
    public void eachMessageKindIsQueuedAndAMalformedOneIsDropped() {
        shadowOf(adapter).setEnabled(true);
        open();
        // Cleared so that only the actions from these messages are counted.
        game.actionQueue.clear();

        // Five of the sixteen lines are dropped: a non-numeric rank, an unknown suit, a FIELD
        // without a suit, the Waiting state and an unknown keyword. That leaves the eleven actions
        // listed below.
        for (String message : new String[] { "FIELD-5-Copas", "PLAY-x-Oros", "DRAW-12-Oros", "DRAW-5-Gold", "PLAY-1-Bastos",
                "PlayAndEat-4-Copas-5-Espadas-6-Bastos", "FIELD-7", "SwitchPlayer", "EndTurn", "ChangeGameState-UserTurn",
                "ChangeGameState-Waiting", "CHAT-msg_2", "PlayerName-Karim", "REPLAY", "QUIT", "HELLO-1-Oros" }) {
            game.handleMessage(message);
        }

        List<String> queued = new ArrayList<>();
        for (GameBluetoothController.GameAction action : game.actionQueue) {
            queued.add(action.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("FieldAction", "DrawCardAction", "PlayAction", "PlayAndEatAction", "SwitchPlayerAction",
                "EndTurnAction", "ChangeGameStateAction", "ChatAction", "UserNameAction", "ReplayAction", "QuitAction"), queued);
        assertEquals(card(5, Suit.Copas), ((GameBluetoothController.FieldAction) game.actionQueue.get(0)).card);
        assertEquals(card(12, Suit.Oros), ((GameBluetoothController.DrawCardAction) game.actionQueue.get(1)).card);
        assertEquals(card(1, Suit.Bastos), ((GameBluetoothController.PlayAction) game.actionQueue.get(2)).card);
        GameBluetoothController.PlayAndEatAction take = (GameBluetoothController.PlayAndEatAction) game.actionQueue.get(3);
        assertEquals(card(4, Suit.Copas), take.card);
        // The first card of a take is the one played; the rest are the field cards it takes.
        assertEquals(cards(card(5, Suit.Espadas), card(6, Suit.Bastos)), take.cards);
        assertEquals(GameState.UserTurn, ((GameBluetoothController.ChangeGameStateAction) game.actionQueue.get(6)).state);
        assertEquals("msg_2", ((GameBluetoothController.ChatAction) game.actionQueue.get(7)).text);
        assertEquals("Karim", ((GameBluetoothController.UserNameAction) game.actionQueue.get(8)).name);
    }

    // ---- the second phone ----

    /**
     * A phone out of reach: every connection to it fails.
     */
    @Implements(BluetoothSocket.class)
    public static class UnreachableSocket extends ShadowBluetoothSocket {

        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("out of reach");
        }
    }

    /**
     * An adapter that cannot listen: no server socket is opened.
     */
    @Implements(BluetoothAdapter.class)
    public static class NoListeningAdapter extends ShadowBluetoothAdapter {

        /**
         * Returning null stands for a listening socket that could not be opened.
         */
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            return null;
        }
    }

    /**
     * A phone whose service record is not found: the first connection to it fails, the fallback
     * socket's connects.
     */
    @Implements(BluetoothSocket.class)
    public static class FallbackSocket extends ShadowBluetoothSocket {
        /**
         * Static so that it outlives each new socket within a test; the test resets it first.
         */
        static boolean refused;

        @Implementation
        @Override
        protected void connect() throws IOException {
            if (!refused) {
                refused = true;
                throw new IOException("no service record");
            }
            super.connect();
        }
    }

    /**
     * The peer is a bonded phone and Bluetooth is on: the players dialog lists it.
     */
    private void openConnectable() {
        // The stored user name is the one the game sends in its PlayerName line.
        PreferenceHelper.putString(context, "USER_NAME", "Ali");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(peer)));
        open();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * This phone connects to the peer, so it deals.
     */
    private void connect() {
        openConnectable();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        list.performItemClick(null, 0, 0);
        // The connecting phone deals and is given the first turn, so the wait ends on UserTurn.
        pump(() -> game.gameFlow.getState() == GameState.UserTurn);
    }

    /**
     * The peer connects to this phone, so the peer deals.
     */
    private void accept() {
        openConnectable();
        // The service's accept thread starts asynchronously, so the test waits for it before
        // reaching its server socket by reflection.
        pump(() -> ReflectionHelpers.getField(service(), "acceptThread") != null);
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service(), "acceptThread"), "serverSocket");
        // The shadow server socket hands the game a connection from the peer; the returned socket
        // is the one send and written use.
        socket = shadowOf(server).deviceConnected(peer);
        // A set match marks the connection as handled; the game then waits in Distributing for the
        // peer's deal.
        pump(() -> game.match != null);
        assertEquals(GameState.Distributing, game.gameFlow.getState());
    }

    private void endRound(int userPoints, int oppoPoints) {
        game.userMatchPoints = userPoints;
        game.oppoMatchPoints = oppoPoints;
        // Sets the round's points directly and ends the round without playing any card.
        game.finishRound();
        pump(() -> game.opponentDialog.isShowing());
    }

    private void found(BluetoothDevice device) {
        // Broadcasts the discovery result a real scan would send, then lets the receiver run.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void assertReturnedToMenu() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private void assertPlayerLeft() {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Le joueur a quitté le jeu", ((TextView) alert.findViewById(R.id.title)).getText().toString());
        // After the peer leaves, the service state is expected to be back to 0.
        assertEquals(0, service().getState());
        // Confirming the alert must close it and return to the menu.
        alert.findViewById(R.id.yes).performClick();
        assertFalse(alert.isShowing());
        assertReturnedToMenu();
    }

    private void tap(Card card) {
        // Clicking a card in the user's hand plays it, as a tap would.
        game.playerHand.findCardView(card).performClick();
    }

    private PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The window of the user's or the opponent's chat bubble.
     */
    private PopupWindow bubble(String name) {
        // Reaches the bubble's window by field names, so renaming either field breaks the test.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(game, name), "popupWindow");
    }

    private String bubbleText(String name) {
        return ((TextView) bubble(name).getContentView().findViewById(R.id.text)).getText().toString();
    }

    private int bubbleEmoji(String name) {
        ImageView emoji = bubble(name).getContentView().findViewById(R.id.emoji);
        // Returns 0 when the emoji view is hidden, so a text bubble never matches an emoji id.
        return emoji.getVisibility() == View.VISIBLE ? shadowOf(emoji.getDrawable()).getCreatedFromResId() : 0;
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // BluetoothClass is built by reflection on its int constructor.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    private void open() {
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(R.id.play_bluetooth).performClick();
        // The game is built from the intent the menu started, as when the user opens it from the
        // menu.
        game = Robolectric.buildActivity(GameBluetoothController.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private BluetoothService service() {
        return ReflectionHelpers.getField(game, "bluetoothService");
    }

    private void send(String... messages) {
        try {
            for (String message : messages) {
                // Each message gets its '#' terminator and is written as UTF-8 bytes.
                shadowOf(socket).getInputStreamFeeder().write((message + "#").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private String written() {
        try {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            while (sink.available() > 0) {
                // Bytes are turned into chars one at a time; the protocol lines compared here are
                // ASCII.
                written.append((char) sink.read());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return written.toString();
    }

    /**
     * Runs the main looper and gives the Bluetooth threads time, until the condition holds.
     */
    private void pump(BooleanSupplier condition) {
        // At most 1000 rounds of a 5 ms sleep plus 50 ms of looper time; if the condition never
        // holds, the final assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // On the connecting side the test creates no socket, so it takes the one from the
            // service's connected thread once that exists.
            if (socket == null && service() != null) {
                Object connected = ReflectionHelpers.getField(service(), "connectedThread");
                if (connected != null) {
                    socket = ReflectionHelpers.getField(connected, "socket");
                }
            }
            if (socket != null) {
                // Drains the output every round so that written keeps up with what the game sends.
                written();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
