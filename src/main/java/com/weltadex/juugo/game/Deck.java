/*
 * Builds the 40-card Spanish deck once into a static list and tracks which of its positions have
 * been dealt. Cards are drawn at random by index, and playedIndices prevents repeats until all 40
 * are out; drawHand also refuses cards that would make 15 with the hand. findGroups finds cards
 * that reach 15 together with a played card, and findBestGroup scores those groups with cardValue.
 * reset clears the dealt positions of the shared instance.
 */
package com.weltadex.juugo.game;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.weltadex.juugo.R;
import com.weltadex.juugo.game.Card.Suit;

import java.util.ArrayList;
import java.util.List;

public class Deck {

    private static final String TAG = Deck.class.getSimpleName();

    /**
     * Filled only by the first getInstance call; playedIndices stores positions into this list.
     */
    private static List<Card> allCards;
    static {
        allCards = new ArrayList<Card>();
    }

    /**
     * Positions into allCards already dealt or marked played; its size drives canPlayMore.
     */
    private List<Integer> playedIndices = new ArrayList<Integer>();
    private List<Integer> heldIndices = new ArrayList<Integer>();

    private static Deck instance;

    private Deck() { }

    public static Deck getInstance( Context c ) {
        if ( instance == null ) {
            buildDeck( c );
            instance = new Deck();
        }
        return instance;
    }

    public void reset() {
        playedIndices = new ArrayList<Integer>();
        heldIndices = new ArrayList<Integer>();
    }

    /**
     * 40 is the size of the built deck: four suits of ranks 1-7 and 10-12.
     */
    public boolean canPlayMore() {
        return !(playedIndices.size() >= 40);
    }

    private static void buildDeck( Context c ) {
        for ( Suit suit : Suit.values() ) {
            int r = 1;
            // Ranks run 1 to 7, then the increment from 7 gives 8 and jumps to 10; after 12 the
            // increment gives 13 and ends the loop, so each suit adds ten cards.
            do {
                Card card = new Card();
                card.rank = r;
                card.suit = suit;
                card.imageRes = getCardImageId( c, r, "s", suit );
                allCards.add( card );
                // The Spanish deck has no 8 or 9
                if ( ++r == 8 )
                    r = 10;
            } while ( r <= 12 );
        }
    }

    private static int getCardImageId( Context c, int rank, String style, Suit suit ) {
        Resources r = c.getResources();
        // Names take the form s_oros_1 for style s, Oros and rank 1; a missing drawable makes
        // getIdentifier return 0, so the back image is used instead.
        int resId = r.getIdentifier( style + "_" + suit.name().toLowerCase() + "_" + rank, "drawable", c.getPackageName() );
        if ( resId == 0 ) { resId = R.drawable.s_back; }
        return resId;
    }

    /**
     * Samples indices until it hits one not yet dealt, records it and returns the shared Card;
     * returns null once all 40 are dealt, and the canPlayMore check ensures the loop can stop.
     */
    public Card drawRandomCard( Context c ) {
        Card randomCard = null;
        if ( canPlayMore() ) {
            randomCard = new Card();
            boolean drawn = false;
            do {
                int i = ( int ) ( Math.random() * allCards.size() );
                if ( !playedIndices.contains( i ) ) {
                    randomCard = allCards.get( i );
                    playedIndices.add( i );
                    drawn = true;
                }
            } while ( drawn == false );
        }
        Log.d( TAG, "playedCardsFromDeck size : " + playedIndices.size() );
        return randomCard;
    }

    /**
     * Deals up to four cards, fewer if the deck runs out or every card left would make 15 with
     * the hand.
     */
    public List<Card> drawHand( Context c ) {
        // Each of the four slots samples until it finds an undealt card that findGroups reports as
        // not valid with the cards already in the hand; with a 5 in hand, any 10 is rejected
        // because 5 + 10 = 15.
        List<Card> cardHand = new ArrayList<Card>();
        for ( int j = 0; j < 4; j++ ) {
            if ( canPlayMore() ) {
                Card randomCard = new Card();
                boolean drawn = false;
                // Rejections are kept per slot so the loop ends once every undealt position has
                // been refused; nothing is then added for that slot.
                List<Integer> rejected = new ArrayList<Integer>();
                do {
                    int i = ( int ) ( Math.random() * allCards.size() );
                    if ( !playedIndices.contains( i ) ) {
                        randomCard = allCards.get( i );
                        Combination g = findGroups( randomCard, cardHand );
                        if ( !g.valid ) {
                            cardHand.add( randomCard );
                            playedIndices.add( i );
                            drawn = true;
                        } else if ( !rejected.contains( i ) ) {
                            rejected.add( i );
                        }
                    }
                } while ( drawn == false && playedIndices.size() + rejected.size() < allCards.size() );
            }
        }
        return cardHand;
    }

    /**
     * Returns the group whose score with the played card is highest, keeping the earliest on ties,
     * or null when the combination is not valid or holds no groups.
     */
    public Card[] findBestGroup( Combination combination ) {
        List<Card[]> potentialGroups = combination.getAllGroups();
        int bestScore = 0;
        Card[] bestGroup = null;
        if ( combination.valid ) {
            for ( Card[] group : potentialGroups ) {
                int groupScore = scoreGroupOfPlay( combination, group );
                if ( groupScore > bestScore ) {
                    bestScore = groupScore;
                    bestGroup = group;
                }
            }
        }
        return bestGroup;
    }

    public static int scoreGroupOfPlay( Combination play, Card[] otherGroup ) {
        return scoreCombined( play.played, otherGroup );
    }

    /**
     * Example: a played Oros 1 (10) with a group of Copas 4 (1) and Oros 3 (3) scores 14.
     */
    public static int scoreCombined( Card played, Card[] group ) {
        return cardValue( played ) + scoreGroups( group );
    }

    public static int scoreGroups( Card[] group ) {
        int groupValue = 0;
        for ( Card card : group ) {
            groupValue += cardValue( card );
        }
        return groupValue;
    }

    /**
     * Only Oros carry points: their rank, or 10 for the ace; every card of another suit counts 1,
     * so Espadas 12 is worth 1.
     */
    public static int cardValue( Card c ) {
        int value;
        if ( c.suit == Suit.Oros ) {
            if ( c.rank == 1 )
                value = 10;
            else
                value = c.rank;
        } else
            value = 1;
        return value;
    }

    public Combination findGroups( Card playedCard, List<Card> cards ) {
        boolean occur = false;
        Combination results = new Combination();
        results.played = playedCard;

        int cardSum = 15;
        // For a played 3, neededSum is 12, so a 12 in the list forms a single and a 5 with a 7
        // forms a pair.
        int neededSum = ( cardSum ) - playedCard.rank;
        List<Card> localCards = new ArrayList<Card>();
        for ( int i = 0; i < cards.size(); i++ ) {
            // Cards ranked above neededSum cannot belong to any group, so they are dropped first.
            if ( cards.get( i ).rank <= neededSum ) {
                localCards.add( cards.get( i ) );
            }
        }
        if ( !localCards.isEmpty() ) {
            List<Card[]> singles = new ArrayList<Card[]>();
            for (int x = 0; x < localCards.size(); x++) {
                if ( localCards.get( x ).rank == neededSum ) {
                    singles.add( new Card[] { localCards.get( x ) } );
                }
            }
            occur = !singles.isEmpty();
            results.valid = occur;
            results.singles = singles;
            localCards.removeAll( singles );

            if ( localCards.size() >= 2 ) {
                List<Card[]> pairs = new ArrayList<Card[]>();
                for ( int o = 0; o < localCards.size(); o++ ) {
                    for ( int p = o + 1; p < localCards.size(); p++ ) {
                        if ( localCards.get( o ).rank + localCards.get( p ).rank == neededSum )
                            pairs.add( new Card[] { localCards.get( o ), localCards.get( p ) } );
                    }
                }
                // valid stays true if singles already matched, so finding no pair does not clear
                // it.
                occur = results.valid || !pairs.isEmpty();
                results.valid = occur;
                results.pairs = pairs;
            }
        }
        return results;
    }

    /**
     * Looks up the shared instance by rank and suit; with no match, such as rank 8, it returns a
     * fresh Card with rank 0 and no suit.
     */
    public Card findCard( int rank, Card.Suit suit ) {
        Card card = new Card();
        for ( Card existingCard : allCards ) {
            if ( existingCard.rank == rank && existingCard.suit == suit ) {
                card = existingCard;
                break;
            }
        }
        Log.v( TAG, "Deck get card " + card.rank + "-" + card.suit );
        return card;
    }

    /**
     * Records a card dealt elsewhere by its position in allCards, matching on rank and suit;
     * unknown cards and repeats leave playedIndices unchanged.
     */
    public void markPlayed( Card c ) {
        if ( allCards.contains( c ) && !playedIndices.contains( allCards.indexOf( c ) ) )
            playedIndices.add( allCards.indexOf( c ) );
        Log.d( TAG, "playedCardsFromDeck size : " + playedIndices.size() );
    }
}
