/*
 * Lists the phases a game moves through, from dealing to its end.
 */
package com.weltadex.juugo.fonts;

public enum GameState {
    Distributing,
    Computing,
    UserTurn,
    End,
    BluetoothComputing
}
