/*
 * Abstract base for label entries, holding a name fixed at construction.
 */
package com.weltadex.juugo.game.labels;

public abstract class NamedEntry {

    private String name;

    public NamedEntry( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
