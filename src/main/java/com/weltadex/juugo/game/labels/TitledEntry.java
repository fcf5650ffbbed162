/*
 * Named entry that also carries a title, both set once in the constructor.
 */
package com.weltadex.juugo.game.labels;

public class TitledEntry extends NamedEntry {

    private String title;

    public TitledEntry( String name, String title ) {
        super( name );
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
