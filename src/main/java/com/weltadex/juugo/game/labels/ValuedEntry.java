/*
 * Named entry carrying a text label and an integer value, set at construction; only the value has
 * a getter.
 */
package com.weltadex.juugo.game.labels;

public class ValuedEntry extends NamedEntry {

    private String label;

    private int value;

    public ValuedEntry( String name, String label, int value ) {
        super( name );
        this.label = label;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
