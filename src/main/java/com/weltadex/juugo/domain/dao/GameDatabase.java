/*
 * Process-wide access point for reading and writing matches, match groups, moves and players
 * through OrmLite. getInstance builds a DatabaseHelper on first use, copies its four Dao objects
 * into static fields and returns a single shared instance; dispose tears all of this down so the
 * next getInstance starts fresh. The write and query methods catch database errors and print the
 * stack trace. Depending on the method, they then return -1, null, an empty list or nothing
 * instead of throwing. Every other method reads the static Dao fields, so getInstance must have
 * succeeded first.
 */
package com.weltadex.juugo.domain.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchGroup;
import com.weltadex.juugo.domain.model.Move;
import com.weltadex.juugo.domain.model.Player;
import com.weltadex.juugo.domain.model.PlayerType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GameDatabase {

    /**
     * Static, like the Dao fields, so every caller in the process shares one helper until dispose
     * runs.
     */
    private static DatabaseHelper helper;

    private static Dao<Match, Integer> matchDao;
    private static Dao<Player, Integer> playerDao;
    private static Dao<Move, Integer> moveDao;
    private static Dao<MatchGroup, Integer> matchGroupDao;

    private static GameDatabase instance;

    private static final String TAG = GameDatabase.class.getSimpleName();

    private GameDatabase() {}

    public static GameDatabase getInstance(Context context) {
        try {
            // Only the first call, or the first call after dispose, uses the context. If a getter
            // throws, instance stays null and null is returned, and the next call builds a new
            // helper and tries again.
            if (instance == null) {
                Log.e(TAG, "++++ Get DAO ++++");
                helper = new DatabaseHelper(context);
                matchDao = helper.getMatchDao();
                playerDao = helper.getPlayerDao();
                moveDao = helper.getMoveDao();
                matchGroupDao = helper.getMatchGroupDao();

                // Assigned last, so a non-null instance means all four Dao fields were set.
                instance = new GameDatabase();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return instance;
    }

    public void dispose() {
        Log.e(TAG, "++++ Dispose DAO ++++");
        // Clears OrmLite's global Dao caches so that a later DatabaseHelper gets new Dao objects
        // instead of ones bound to the connection being closed here.
        DaoManager.clearCache();
        DaoManager.clearDaoCache();
        DaoManager.unregisterDao(helper.getConnectionSource(), matchDao);
        DaoManager.unregisterDao(helper.getConnectionSource(), playerDao);
        DaoManager.unregisterDao(helper.getConnectionSource(), moveDao);

        matchDao = null;
        playerDao = null;
        moveDao = null;

        // Cleared before the helper closes, so the next getInstance builds a new helper instead of
        // returning this disposed one.
        instance = null;

        helper.getConnectionSource().closeQuietly();
        helper.close();
        helper = null;
    }

    public int addMatchGroup(MatchGroup matchGroup) {
        // Stays -1 on failure; otherwise it holds the row count that create returns, which is 1
        // for one inserted object.
        int cnt = -1;
        try {
            cnt = matchGroupDao.create(matchGroup);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cnt;
    }

    public void deleteMatchGroup(MatchGroup matchGroup) {
        try {
            matchGroupDao.delete(matchGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int addMatch(Match match) {
        int cnt = -1;
        // A match without an opponent is rejected before it reaches the Dao, because the opponent
        // column is non-null. The exception is built only so the log has a stack trace, and it is
        // never thrown.
        if (match == null || match.getOppo() == null) {
            IllegalArgumentException e = new IllegalArgumentException("Oppo must not be null.");
            Log.e(TAG, "", e);
            return cnt;
        }
        try {
            // On success OrmLite writes the generated id back into the match object.
            cnt = matchDao.create(match);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cnt;
    }

    public void addMove(Move move) {
        try {
            moveDao.create(move);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addPlayer(Player player) {
        // A null player is logged and ignored, and nothing is inserted.
        if (player == null) {
            IllegalArgumentException e = new IllegalArgumentException("player must not be null.");
            Log.e(TAG, "", e);
            return;
        }
        try {
            playerDao.create(player);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updatePlayer(Player user) {
        try {
            playerDao.update(user);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get by type. Note: result should presume to return only one object. Just like user
     */
    public Player getPlayerByType(PlayerType playerType) {
        // Returns the first row whose playerType matches. When no row matches, get(0) throws and
        // the catch leaves player null; a failed query also gives null.
        Player player = null;
        try {
            PreparedQuery<Player> query = playerDao.queryBuilder().where()
                    .eq("playerType", playerType).prepare();
            List<Player> players = playerDao.query(query);
            player = players.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    /**
     * Get by type and id. Note: result should presume to return only one object. Just like user
     */
    public Player getPlayerByTypeAndBluetoothId(PlayerType playerType, String id) {
        // Both conditions must hold. If no row matches both the type and the bluetoothId, get(0)
        // throws and null is returned.
        Player player = null;
        try {
            PreparedQuery<Player> query = playerDao.queryBuilder().where()
                    .eq("playerType", playerType)
                    .and()
                    .eq("bluetoothId", id)
                    .prepare();
            List<Player> players = playerDao.query(query);
            player = players.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }


    public CloseableIterator<Match> getMatchIterator() {
        // The returned iterator holds a database cursor, and the caller owns it.
        return matchDao.iterator();
    }

    public CloseableIterator<MatchGroup> getMatchGroupIterator() {
        return matchGroupDao.iterator();
    }

    public void updateMatchGroup(MatchGroup matchGroup) {
        try {
            matchGroupDao.update(matchGroup);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Player> getPlayers() {
        // Starts as an empty list, so a failed query returns an empty list rather than null. Only
        // PlayerType.Player rows are listed; User and CPU rows are not.
        List<Player> players = new ArrayList<>();
        try {
            PreparedQuery<Player> query = playerDao.queryBuilder().where()
                    .eq("playerType", PlayerType.Player).prepare();
            players = playerDao.query(query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return players;
    }

    public int getMatchCount() {
        // Counts by stepping through every stored Match row rather than running a count query; for
        // example, three stored matches give 3.
        CloseableIterator<Match> iterator = getMatchIterator();
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }

        return count;
    }
}
