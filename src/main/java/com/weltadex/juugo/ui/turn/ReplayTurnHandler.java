/*
 * Turn handler whose play override is empty, so calling play on it chooses and plays no card.
 */
package com.weltadex.juugo.ui.turn;

import com.weltadex.juugo.controller.BaseGameController;

public class ReplayTurnHandler extends TurnHandler {
	@SuppressWarnings("unused")
	private final static String TAG = ReplayTurnHandler.class.getSimpleName();

    public ReplayTurnHandler(BaseGameController controller) {
        super(controller);
    }

    @Override
    public void play() {

    }
}
