/*
 * Outcome of a match or series; new ones start InProgress.
 */
package com.weltadex.juugo.domain.model;

public enum MatchState {
    Win,
    Lose,
    InProgress,
    Draw
}
