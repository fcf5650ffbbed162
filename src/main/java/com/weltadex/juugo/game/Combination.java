/*
 * Holds the result of Deck.findGroups for one played card: the played card, whether any match was
 * found, and the groups of other cards that reach 15 with it.
 */
package com.weltadex.juugo.game;

import java.util.ArrayList;
import java.util.List;

public class Combination {

    public Card played;
    public boolean valid;
    public List<Card[]> singles = new ArrayList<Card[]>();
    public List<Card[]> pairs = new ArrayList<Card[]>();
    public List<Card[]> groupsE = new ArrayList<Card[]>();
    public List<Card[]> groupsF = new ArrayList<Card[]>();
    public List<Card[]> groupsG = new ArrayList<Card[]>();

    /**
     * Concatenates in the order singles, pairs, groupsE, groupsF, groupsG, which becomes the
     * tie-break order in Deck.findBestGroup.
     */
    public List<Card[]> getAllGroups() {
        List<Card[]> outerGroups = new ArrayList<Card[]>();
        outerGroups.addAll( singles );
        outerGroups.addAll( pairs );
        outerGroups.addAll( groupsE );
        outerGroups.addAll( groupsF );
        outerGroups.addAll( groupsG );
        return outerGroups;
    }
}
