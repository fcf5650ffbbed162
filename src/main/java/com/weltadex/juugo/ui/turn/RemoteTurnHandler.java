/*
 * Turn handler adding only a constructor; play stays the base class's empty method.
 */
package com.weltadex.juugo.ui.turn;

import com.weltadex.juugo.controller.BaseGameController;

public class RemoteTurnHandler extends TurnHandler {
    public RemoteTurnHandler(BaseGameController controller) {
        super(controller);
    }
}
