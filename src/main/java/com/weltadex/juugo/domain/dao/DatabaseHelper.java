/*
 * Opens the app's SQLite file through OrmLite, creates the four entity tables when the file has no
 * schema yet, and hands out one Dao per entity type. The constructor passes a name and version,
 * and onUpgrade runs the creation steps again when the stored version is lower. Each getter builds
 * its Dao on first call and caches it in a field. close() clears the match, player and move Dao
 * fields, so those getters fetch new ones afterwards. GameDatabase pulls all four Dao objects from
 * here at once.
 */
package com.weltadex.juugo.domain.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.weltadex.juugo.R;
import com.weltadex.juugo.domain.model.Match;
import com.weltadex.juugo.domain.model.MatchGroup;
import com.weltadex.juugo.domain.model.Move;
import com.weltadex.juugo.domain.model.Player;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    // name of the database file
    private static final String DATABASE_NAME = "juugo.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private Dao<Match, Integer> matchDao;
    private Dao<Player, Integer> playerDao;
    private Dao<Move, Integer> moveDao;
    private Dao<MatchGroup, Integer> matchGroupDao;

    public DatabaseHelper(Context context) {
        // The last argument is a raw resource id, from which OrmLite reads the table configuration
        // instead of building it from annotations at runtime.
        super(context, DATABASE_NAME,null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            // Tables are created in a fixed order: MatchGroup and Player come before Match, which
            // holds a foreign key to Player, and Match comes before Move.
            TableUtils.createTable(connectionSource, MatchGroup.class);
            TableUtils.createTable(connectionSource, Player.class);
            TableUtils.createTable(connectionSource, Match.class);
            TableUtils.createTable(connectionSource, Move.class);
        } catch (Exception e) {
            // A failure is only logged, so the database still opens even if some of the tables
            // were not created.
            Log.e(TAG,"error while creating Database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The creation steps of onCreate run again whatever oldVersion and newVersion are;
            // onCreate catches its own errors, so this catch only sees what escapes it.
            onCreate(sqLiteDatabase, connectionSource);
        } catch (Exception e) {
            Log.e(TAG, "error while upgrading Database", e);
        }
    }

    @Override
    public void close() {
        super.close();

        // With these fields null, the next getter call asks OrmLite for a new Dao instead of
        // returning one tied to the closed connection.
        matchDao = null;
        playerDao = null;
        moveDao = null;
    }

    public Dao<Match, Integer> getMatchDao() throws SQLException {
        // The first call builds the Dao through getDao and every later call returns the cached
        // one; the three getters below follow the same pattern.
        if (matchDao == null) {
            matchDao = getDao(Match.class);
        }
        return matchDao;
    }

    public Dao<MatchGroup, Integer> getMatchGroupDao() throws SQLException {
        if (matchGroupDao == null) {
            matchGroupDao = getDao(MatchGroup.class);
        }
        return matchGroupDao;
    }

    public Dao<Player, Integer> getPlayerDao() throws SQLException {
        if (playerDao == null) {
            playerDao = getDao(Player.class);
        }
        return playerDao;
    }

    public Dao<Move, Integer> getMoveDao() throws SQLException {
        if (moveDao == null) {
            moveDao = getDao(Move.class);
        }
        return moveDao;
    }
}
