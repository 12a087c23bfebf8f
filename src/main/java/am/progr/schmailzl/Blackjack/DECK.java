/*
 * Builds a shuffled shoe of six standard decks as two-character strings, suit letter then rank,
 * and deals from its end; once it is empty, draws return "--".
 */
package am.progr.schmailzl.Blackjack;

import java.util.Random;

public class DECK {
	private Random r = new Random();
	public String[] cards;
	public String[] deck;
	private String letter;
	private int position;
	private int random;
	
	public DECK(){
        // Six decks times four suits times thirteen ranks fills the 312 slots, with position
        // walking through them in order.
        cards = new String[312];
        for(int m = 1;m <= 6;m++){
        for(int n = 1;n <= 4;n++){
        	switch(n){
        	case 1:
        		letter = "C";
        		break;
        	case 2:
        		letter = "D";
        		break;
        	case 3: 
        		letter = "H";
        		break;
        	case 4:
        		letter = "S";
        		break;
        	}        	
        	cards[position] = letter + "A";
        	position++;
        	cards[position] = letter + "K";
        	position++;
        	cards[position] = letter + "Q";
        	position++;
        	cards[position] = letter + "J";
        	position++;
        	cards[position] = letter + "T";
        	position++;
        	// Adds ranks 9 down to 2, so each suit gets 13 cards, with ten written as T.
        	for(int i = 9;i > 1;i--){   
        		cards[position] = letter + String.valueOf(i);
        		position++;
        	}        	        	
        }
        }
        position = 0;
        deck = new String[312];
        for(int m = 0; m < 312; m++){ //mixes the deck
        	random = r.nextInt(312);
        	// Taken slots are marked "--", so a slot is redrawn until it still holds a card, and
        	// each card moves to deck exactly once.
        	while(cards[random].equals("--")){
        		random = r.nextInt(312);
        	}
        	deck[position] = cards[random];
        	position++;
        	cards[random] = "--";
        }
	}
	
	/**
	 * Takes the card at the top index; position is the number of cards left.
	 */
	public String DrawCard() {
		if (position >= 1){
		String card = deck[position - 1];
		deck[position - 1] = "--";
		position--;
		return card;
		} else {
			return "--";
		}
	}
	
	
	public int getCount(){
		return position;
	}
	
}
