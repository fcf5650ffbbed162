/*
 * OrmLite-mapped row for one match. It holds the result, the opponent as a foreign key to a Player
 * row, a lazily loaded collection of the match's Move rows, and the card, title and
 * starting-player values. GameDatabase.addMatch inserts it and refuses a match with no opponent.
 */
package com.weltadex.juugo.domain.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltadex.juugo.game.Card;

@DatabaseTable
public class Match {

    /**
     * Column name for the opponent foreign key, so the stored column reads Player rather than
     * oppo.
     */
    public static final String PLAYER_FIELD_NAME = "Player";

    /**
     * Column name for matchResult, even though the column holds any MatchState, not just a win.
     */
    public static final String WIN_FIELD_NAME = "win";

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * ENUM_STRING stores the constant's name, so renaming a MatchState constant would leave
     * existing rows unreadable. A new match starts InProgress.
     */
    @DatabaseField(columnName = WIN_FIELD_NAME, dataType = DataType.ENUM_STRING)
    private MatchState matchResult = MatchState.InProgress;

    /**
     * foreignAutoRefresh loads the full Player row whenever a Match is read, not just its id; the
     * column rejects null.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = PLAYER_FIELD_NAME)
    private Player oppo;

    /**
     * Not eager, so Move rows are queried only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false, maxEagerLevel = 3)
    private ForeignCollection<Move> moves;

    @DatabaseField
    private int cardNumber;

    /**
     * Stored by enum constant name, like matchResult.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Card.Suit cardType;

    @DatabaseField
    private String title;

    @DatabaseField
    private int whoStarts;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Only Win gives true; Lose, Draw and InProgress all give false.
     */
    public boolean isUserWin() {
        return matchResult == MatchState.Win;
    }

    public MatchState getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(MatchState matchResult) {
        this.matchResult = matchResult;
    }

    public Player getOppo() {
        return oppo;
    }

    public void setOppo(Player oppo) {
        this.oppo = oppo;
    }

    public ForeignCollection<Move> getMoves() {
        return moves;
    }

    public void setMoves(ForeignCollection<Move> moves) {
        this.moves = moves;
    }

    public int getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(int cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Card.Suit getCardType() {
        return cardType;
    }

    public void setCardType(Card.Suit cardType) {
        this.cardType = cardType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWhoStarts() {
        return whoStarts;
    }

    public void setWhoStarts(int whoStarts) {
        this.whoStarts = whoStarts;
    }
}
