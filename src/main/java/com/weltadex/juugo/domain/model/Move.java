/*
 * ORMLite entity for one move, filled through its setters. The match and the player are stored as
 * foreign ids, and the card as its rank number plus its suit name.
 */
package com.weltadex.juugo.domain.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weltadex.juugo.game.Card;

/**
 * One draw or throw of a match, stored through ORMLite; Match reads its moves back through the
 * foreign "match" column.
 */
@DatabaseTable
public class Move {

    /**
     * Stored by constant name, so renaming a constant leaves older rows unreadable as that
     * constant.
     */
    public enum MoveType {
        Draw,
        ThrowToField
    }

    /**
     * Assigned by the database when the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Only the match's id is stored, so the Match has to be saved first; saveMatch adds the match
     * before its moves for this reason.
     */
    @DatabaseField(foreign = true)
    private Match match;

    @DatabaseField(foreign = true)
    private Player player;

    @DatabaseField
    private int cardNumber;

    /**
     * Stored by enum name, as in Match.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Card.Suit cardType;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    private MoveType moveType;

    public void setMatch(Match match) {
        this.match = match;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setCardNumber(int cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardType(Card.Suit cardType) {
        this.cardType = cardType;
    }

    public void setMoveType(MoveType moveType) {
        this.moveType = moveType;
    }
}
