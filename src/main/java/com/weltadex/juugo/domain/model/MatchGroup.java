/*
 * OrmLite-mapped row for a series of matches. It holds the match count, the user and opponent
 * scores, the overall state, who starts and a theme id. GameDatabase inserts, updates and deletes
 * these rows.
 */
package com.weltadex.juugo.domain.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MatchGroup {

    /**
     * These constants name the columns for matchesNumber and matchState.
     */
    public static final String MATCHES_NUMBER_FIELD_NAME = "MATCHES_NUMBER";

    public static final String MATCH_STATE_FIELD_NAME = "MatchState";

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = MATCHES_NUMBER_FIELD_NAME)
    private int matchesNumber;

    @DatabaseField
    private int userScore;

    @DatabaseField
    private int oppoScore;

    /**
     * Stored by enum constant name; a new series starts InProgress.
     */
    @DatabaseField(columnName = MATCH_STATE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    private MatchState matchState = MatchState.InProgress;

    /**
     * The column takes the field's name, so stored series keep this spelling.
     */
    @DatabaseField
    private int whoSarts;

    @DatabaseField
    private int themeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMatchesNumber() {
        return matchesNumber;
    }

    public void setMatchesNumber(int matchesNumber) {
        this.matchesNumber = matchesNumber;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public int getOppoScore() {
        return oppoScore;
    }

    public void setOppoScore(int oppoScore) {
        this.oppoScore = oppoScore;
    }

    public MatchState getMatchState() {
        return matchState;
    }

    public void setMatchState(MatchState matchState) {
        this.matchState = matchState;
    }

    public int getWhoStarts() {
        // The accessors use the name WhoStarts while reading and writing whoSarts, so callers
        // never see that spelling.
        return whoSarts;
    }

    public void setWhoStarts(int whoStarts) {
        this.whoSarts = whoStarts;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }
}
