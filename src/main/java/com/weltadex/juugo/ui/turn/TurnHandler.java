package com.weltadex.juugo.ui.turn;

import com.weltadex.juugo.controller.BaseGameController;
import com.weltadex.juugo.domain.model.Player;
import com.weltadex.juugo.fonts.TurnManager;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Hand;

/**
 * Base for each kind of turn handler. Each instance owns its own Hand, which starts empty; field
 * and gameInfo are fetched once in the constructor.
 */
public abstract class TurnHandler {
    protected Hand hand = new Hand();
    protected BaseGameController controller;
    protected CardDeck field;
    protected TurnManager gameInfo;
    private Player player;


    public TurnHandler(BaseGameController controller) {
        this.controller = controller;
        this.field = CardDeck.getInstance();
        this.gameInfo = TurnManager.getInstance(controller);
    }

    public Hand getHand() {
        return hand;
    }

    /**
     * Does nothing by default; subclasses override it to make a move.
     */
    public void play() {
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }
}
