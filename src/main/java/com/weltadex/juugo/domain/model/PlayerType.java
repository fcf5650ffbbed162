/*
 * Kind stored on each Player row and used for player lookups.
 */
package com.weltadex.juugo.domain.model;

public enum PlayerType {
    User,
    CPU,
    Player
}
