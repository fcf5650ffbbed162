/*
 * Runs turn order for a two-player game, either the user against the computer or the user against
 * a Bluetooth opponent. A start method builds the turn handlers from players stored in
 * GameDatabase, creating and saving any missing records, and places the user first in the list.
 * nextTurn rotates through that list and moves the state between Computing and UserTurn.
 * advanceTurnDelayed also refreshes the controller's turn indicator and asks the new current
 * handler to play. The controller and the repository are held in static fields shared with the
 * singleton.
 */
package com.weltadex.juugo.fonts;

import android.os.Handler;
import android.util.Log;

import com.weltadex.juugo.R;
import com.weltadex.juugo.controller.BaseGameController;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.Player;
import com.weltadex.juugo.domain.model.PlayerType;
import com.weltadex.juugo.ui.turn.ComputerTurnHandler;
import com.weltadex.juugo.ui.turn.HumanTurnHandler;
import com.weltadex.juugo.ui.turn.RemoteTurnHandler;
import com.weltadex.juugo.ui.turn.ReplayTurnHandler;
import com.weltadex.juugo.ui.turn.TurnHandler;
import com.weltadex.juugo.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class TurnManager {

    private static final String TAG = TurnManager.class.getSimpleName();
    private static TurnManager instance;
    private static BaseGameController controller;
    private static GameDatabase playerRepository;

    private List<TurnHandler> players = new ArrayList<TurnHandler>();
    private TurnHandler userPlayer;
    private ComputerTurnHandler cpuPlayer;
    private RemoteTurnHandler bluetoothPlayer;

    public int playerIndex = 0;

    private GameState state;
    private TurnHandler currentPlayer;

    private boolean bluetoothMode;

    private TurnManager() {
    }

    /**
     * The controller passed on first creation is kept for the singleton's life, and later calls
     * ignore their argument until dispose.
     */
    public static TurnManager getInstance(BaseGameController controller) {
        if (instance == null) {
            Log.d(TAG, "=========== CREATE");
            TurnManager.controller = controller;
            playerRepository = GameDatabase.getInstance(TurnManager.controller);
            instance = new TurnManager();
        }
        return instance;
    }

    /**
     * Clears the singleton and the static controller so that the next getInstance binds a new
     * controller; the repository is fetched again at that point too.
     */
    public void dispose() {
        Log.d(TAG, "=========== DISPOSE");
        userPlayer = null;
        currentPlayer = null;
        controller = null;
        instance = null;
    }

    public GameState getState() {
        return state;
    }

    public void setState(GameState state) {
        // Repeated states are ignored, and once End is reached no later call changes the state;
        // only reset leaves End. Each real change asks the controller to redraw its turn
        // indicator.
        if (this.state != state && this.state != GameState.End) {
            Log.i(TAG, "State :  " + this.state + " => " + state);
            this.state = state;
            controller.updateTurnIndicator();
        }
    }

    public void reset() {
        playerIndex = 0;
        // Sets the field directly, skipping both the End guard and the indicator update in
        // setState.
        state = GameState.Distributing;
    }

    public void startBluetoothGame(int firstPlayer, Player remotePlayer) {
        Log.d(TAG, "initializeBluetoothPlayers : controller=" + controller);
        // Must be set before loadUserPlayer, which chooses the handler type from it.
        bluetoothMode = true;
        bluetoothPlayer = getBluetoothPlayer(remotePlayer);
        userPlayer = loadUserPlayer();
        players.clear();
        players.add(userPlayer);
        players.add(bluetoothPlayer);
        // firstPlayer is a list index: 0 starts with the local user and 1 with the opponent.
        currentPlayer = players.get(firstPlayer);
    }

    public void startGame(int firstPlayer) {
        bluetoothMode = false;
        userPlayer = loadUserPlayer();
        cpuPlayer = getCpuPlayer();
        players.clear();
        players.add(userPlayer);
        players.add(cpuPlayer);
        currentPlayer = players.get(firstPlayer);
    }

    private RemoteTurnHandler getBluetoothPlayer(Player player) {

        // A remote opponent is matched by its Bluetooth id, and a match is wrapped in a fresh
        // handler.
        Player storedPlayer = playerRepository.getPlayerByTypeAndBluetoothId(PlayerType.Player, player.getBluetoothId());

        if (storedPlayer != null) {
            bluetoothPlayer = new RemoteTurnHandler(controller);
            bluetoothPlayer.setPlayer(storedPlayer);
        }

        // When nothing was found and no earlier handler exists, the given player is wrapped and
        // saved so the next game finds it.
        if (this.bluetoothPlayer == null) {
            bluetoothPlayer = new RemoteTurnHandler(controller);
            bluetoothPlayer.setPlayer(player);
            playerRepository.addPlayer(bluetoothPlayer.getPlayer());
        }

        return bluetoothPlayer;
    }

    private ComputerTurnHandler getCpuPlayer() {

        Player storedPlayer = playerRepository.getPlayerByType(PlayerType.CPU);

        if (storedPlayer != null) {
            cpuPlayer = new ComputerTurnHandler(controller);
            cpuPlayer.setPlayer(storedPlayer);
        }

        if (cpuPlayer == null) {
            cpuPlayer = new ComputerTurnHandler(controller);
            Player newCpuPlayer = new Player();
            // A new CPU record gets the text "null" as its Bluetooth id and the localized CPU
            // name.
            newCpuPlayer.setBluetoothId("null");
            newCpuPlayer.setName(controller.getString(R.string.cpu));
            newCpuPlayer.setPlayerType(PlayerType.CPU);
            cpuPlayer.setPlayer(newCpuPlayer);

            playerRepository.addPlayer(cpuPlayer.getPlayer());
        }
        return cpuPlayer;
    }

    private TurnHandler loadUserPlayer() {

        Player storedPlayer = playerRepository.getPlayerByType(PlayerType.User);

        if (storedPlayer != null) {
            // The stored user's name is refreshed from preferences each game. Local games use a
            // ReplayTurnHandler for the user, and Bluetooth games use a HumanTurnHandler.
            storedPlayer.setName(PreferenceHelper.getUserName(controller));
            if (!bluetoothMode) {
                userPlayer = new ReplayTurnHandler(controller);
            } else {
                userPlayer = new HumanTurnHandler(controller);
            }
            userPlayer.setPlayer(storedPlayer);
        }

        if (userPlayer == null) {
            if (!bluetoothMode) {
                userPlayer = new ReplayTurnHandler(controller);
            } else {
                userPlayer = new HumanTurnHandler(controller);
            }
            Player p = new Player();
            p.setName(PreferenceHelper.getUserName(controller));
            p.setPlayerType(PlayerType.User);
            userPlayer.setPlayer(p);

            playerRepository.addPlayer(userPlayer.getPlayer());
        }

        return userPlayer;
    }

    public void advanceTurnDelayed() {
        // Runs 50 ms later on the Looper of the calling thread, so it must be called from a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                nextTurn();
                controller.updateTurnIndicator();
                // No handler is asked to play while distributing or after the game has ended.
                if (state != GameState.Distributing && state != GameState.End) {
                    currentPlayer.play();
                }
            }
        }, 50);
    }

    public void nextTurn() {
        // Any exception, such as indexing an empty list, is swallowed and leaves the current
        // player unchanged.
        try {
            int index = players.indexOf(currentPlayer);
            // Round robin: with two players, index 1 wraps to 0 and index 0 goes to 1. A current
            // player missing from the list gives -1, which also moves to 0.
            int i = index == players.size() - 1 ? 0 : index + 1;
            currentPlayer = players.get(i);
            Log.i(TAG, "change player : " + index + " TO " + players.indexOf(currentPlayer));
            Log.i(TAG, "change player : " + players.get(index).getClass().getSimpleName() + " TO " + currentPlayer.getClass().getSimpleName());
            if (getState() != GameState.Distributing && getState() != GameState.End) {
                // Both the computer and the remote opponent count as not the user, so either of
                // their turns sets Computing.
                if (!isUserTurn()) {
                    setState(GameState.Computing);
                } else {
                    setState(GameState.UserTurn);
                }
            }
        } catch (Exception e) {
        }
    }

    public TurnHandler getCurrentPlayer() {
        return currentPlayer;
    }

    public TurnHandler getUserPlayer() {
        return userPlayer;
    }

    public TurnHandler getBluetoothPlayer() {
        return bluetoothPlayer;
    }

    public boolean isUserTurn() {
        boolean userTurn = currentPlayer == userPlayer;
        try {
            // The user is whoever sits at index 0, where both start methods place them. The
            // comparison with userPlayer only counts when the list is empty.
            userTurn = currentPlayer == players.get(0);
        } catch (Exception e) {
        }
        return userTurn;
    }

    public TurnHandler getPlayer(int index) {
        return players.get(index);
    }
}
