/*
 * Plain holder for win, loss, percentage and streak counts.
 */
package com.weltadex.juugo.domain.model;

public class Stats {

    public int lose;

    public int win;

    public int percent;

    public int streakWin;

    public int streakLose;
}
