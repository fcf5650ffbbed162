/*
 * Turn handler whose play override is empty, so calling play on it chooses and plays no card.
 */
package com.weltadex.juugo.ui.turn;

import com.weltadex.juugo.controller.BaseGameController;

public class HumanTurnHandler extends TurnHandler {
    @SuppressWarnings("unused")
	private static final String TAG = HumanTurnHandler.class.getSimpleName();

    public HumanTurnHandler(BaseGameController controller) {
        super(controller);
    }

    @Override
    public void play() {
    }
}
