/*
 * Chooses and plays a card for a computer-controlled turn. For each card in the hand it asks the
 * deck for a combination with the field's cards, scores each valid one, and plays the card with
 * the highest positive score. Without such a card it plays a fallback picked by rank and suit.
 * getDeck and getField look up the shared instances on every call rather than caching them.
 */
package com.weltadex.juugo.ui.turn;

import com.weltadex.juugo.controller.BaseGameController;
import com.weltadex.juugo.game.Card;
import com.weltadex.juugo.game.CardDeck;
import com.weltadex.juugo.game.Combination;
import com.weltadex.juugo.game.Deck;

public class ComputerTurnHandler extends TurnHandler {
    public ComputerTurnHandler(BaseGameController controller) {
        super(controller);
    }

    public Deck getDeck() {
        return Deck.getInstance(controller.asBaseActivity());
    }

    public CardDeck getField() {
        return CardDeck.getInstance();
    }

    @Override
    public void play() {
        // Only a strictly positive score beats the starting zero, so a valid combination scoring 0
        // never selects a card; on equal scores the earlier card in hand order is kept.
        Card farilho = null;
        int pontos = 0;

        //Analisa farilhos possiveis para a proxima jogada
        for (Card card : hand.getCards()) {
            Combination combination = getDeck().findGroups(
                    card, getField().getCards());
            if (combination.valid) {
                int playScore = Deck.scoreGroupOfPlay(combination,
                        getDeck().findBestGroup(combination));
                if (playScore > pontos) {
                    pontos = playScore;
                    farilho = card;
                }
            }
        }

        //Se existe farilho ou jogada com pontos
        if (farilho != null) {
            controller.playCard(farilho);
        }
        else {
            // With an empty hand no card is played at all.
            if (!hand.getCards().isEmpty()) {
                // get the highest card
                Card highest = null;
                // Starting at 1 means rank-1 cards never qualify; non-Oros ranks 3 and 7 pick the
                // 7, and on equal ranks the first one stays.
                int highestNumber = 1;
                for (Card card : hand.getCards()) {
                    if (card.rank > highestNumber && card.suit != Card.Suit.Oros) {
                        highest = card;
                        highestNumber = card.rank;
                    }
                }
                // play Oros
                if (highest == null) {
                    // Reached only when no non-Oros card ranks above 1; keeps the Oros card with
                    // the smallest Deck.cardValue below 15.
                    int lowest = 15;
                    for (Card card : hand.getCards()) {
                        if (Deck.cardValue(card) < lowest && card.suit == Card.Suit.Oros) {
                            highest = card;
                            lowest = Deck.cardValue(card);
                        }
                    }
                }
                // fall back to the first card
                if (highest == null) {
                    // Reached when no card passed either filter, so hand order decides.
                    highest = hand.getCards().get(0);
                }
                controller.playCard(highest);
            }
        }
    }
}
