/*
 * Runs the blackjack rounds of one table. Seat 0 is the dealer with no player, seats 1 up to
 * seatnr - 1 hold players, and seatnr is the next free slot. newPlayer withdraws a stake and deals
 * two cards, and Hit and Stay lock a seat. Once isFinished holds, EndRound draws the dealer to 17
 * and End pays each seat. Money moves only through changeMoney, and inventories are either stored
 * by the InventoryManager or cleared when none is given.
 */
package am.progr.schmailzl.Blackjack;

import java.io.IOException;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;

public class GAME {
	private DECK deck;
	public Seat[] seat;
	/**
	 * Counts occupied slots including the dealer, so 1 means no players; it is also the index
	 * where the next player goes.
	 */
	public int seatnr;
	public int framenr;
	public Sign[] signs;
	public Sign sign;
	private Table t;
	/**
	 * True while a round runs, so only the first player to join a round resets and deals the
	 * dealer's hand.
	 */
	public boolean newround;
	public InventoryManager inv;
	
	public GAME(Sign s,Sign[] s2, Table table, InventoryManager i){
		signs = s2;
		sign = s;
		t = table;
		deck = new DECK();	
		seat = new Seat[6];
		seatnr = 1;
		seat[0] = new Seat(null,s,t);
		newround = false;
		inv = i;
	}
	
	/**
	 * Returns true when the player got a hand. A seat whose round ended is reused with its
	 * newstake; anyone else takes a new seat at the table minimum. In both paths money is
	 * withdrawn before the sign check and paid back if the sign is taken.
	 */
	public boolean newPlayer(Player p, Sign s){  
		if (p.hasPermission("blackjack.play")) { //checks the permission       
       
		int index = getSeatIndex(p); //checks if the player got already a seat       
		// A player still in an unfinished round gets false and no message.
		if(index == -1 || seat[index].end) //if the player is new or finished the game
        {       
            if(index != -1) {
            	if (inv == null) p.getInventory().clear();
            	
            	if (!changeMoney(p,seat[index].newstake*(-1))){ //withdraws the stake
            		// A stake at or below the minimum means the player cannot afford the table at
            		// all; a larger one could be lowered.
            		if (seat[index].newstake <= t.minimum) p.sendMessage(ChatColor.RED+"You don't have enough money to play at this table!");
            		else p.sendMessage(ChatColor.RED+"You don't have enough money! Choose a smaller stake!"); 
            		return false;
            	}            	
            	if (t.isUsed(s,p)){
            		changeMoney(p,seat[index].newstake); //gives back the withdrawn stake
            		p.sendMessage(ChatColor.RED+"This sign is used by another player.");
            		return false;
            	} else {
            		seat[index].setSign(s);
            	}
	            t.startTimer();//starts the table timer                  
	            newRound(index);
	            return true;
            }
           
           
            // Without an InventoryManager the inventory is cleared on leaving, so only empty
            // inventories may join.
            if (inv == null && !hasEmptyInv(p) ){
            	 p.sendMessage(ChatColor.RED+"Your inventory has to be empty!");
            	 return false;
            }
            
            //creates new player instance if the player isn't already on his place
			if (!changeMoney(p,t.minimum*(-1))){ //withdraws the lower limit amount
        		p.sendMessage(ChatColor.RED+"You don't have enough money to join this table!"); 
        		return false;
        	}            	
        	if (t.isUsed(s, p)){
        		changeMoney(p,t.minimum); //gives back the withdrawn amount
        		p.sendMessage(ChatColor.RED+"This sign is used by another player.");
        		return false;        		
        	}
			
            // The new seat's stake is the minimum already withdrawn, so End and close pay out
            // against it.
            seat[seatnr] = new Seat(p,s,t);  
            seat[seatnr].setStake(t.minimum);
            // The seated player is shielded from damage until leave lifts it.
            t.listener.immortal(true,p);
           
            if (inv != null){
            	try {
            		inv.storeInv(p);
            	} catch (IOException e) {
            		e.printStackTrace();
            		// On failure the money, damage protection and sign are all undone, and seatnr
            		// is not advanced.
            		changeMoney(p,t.minimum); //gives back the withdrawn amount, the player keeps his inventory
            		t.listener.immortal(false,p);
            		seat[seatnr].resetSign();
            		p.sendMessage(ChatColor.DARK_RED+"An error occured while storing your inventory.");
            		return false;
            	}
            	
            	// Names are listed once, marking whose inventory is held in storage.
            	if (!t.fm.inventories.contains(p.getName())){
            		t.fm.inventories.add(p.getName());
            	}            		
   
            	t.fm.saveInventoryDatabase();
            }                          
            
            seatnr++;
            t.countPlayers(1);
            t.startTimer();  //starts the table timer
            
            p.sendMessage(ChatColor.DARK_GREEN+"You joined the game.");                                 
            newRound(seatnr - 1);
            return true;                       
        }
		return false;
		} else {
			p.sendMessage(ChatColor.RED+"You don't have permission!");
			return false;
		}
	}
	
	/**
	 * Removes a seated player. An unfinished hand is stood first, which may end the round for the
	 * others, then the seats above shift down. Example: with players at 1 to 3 and 2 leaving, seat
	 * 3 moves to 2, null seat 4 moves to 3, and seatnr drops from 4 to 3.
	 */
	public void leave(Player p){
		int index = getSeatIndex(p);
		if(index != -1){
			if(!seat[index].stay) {
				Stay(index);
			}
			seat[index].resetSign();        
        
            for(int n = 1;n < seatnr; n++){    //moves the player instances to the next free index
            	if(n >= index && n < 5){
            		seat[n] = seat[n + 1];
            	}
            }
            seat[5] = null;           
            seatnr--; 
            t.countPlayers(-1);
            t.listener.immortal(false,p);
            
            if (inv != null){
            	try {
            		inv.restoreInv(p);
            		t.fm.inventories.remove(p.getName()); //else it stays stored for /bj restoreall
            	} catch (IOException e) {
            		e.printStackTrace();
            	} catch (InvalidConfigurationException e) {
            		e.printStackTrace();
            	}
            	
            	t.fm.saveInventoryDatabase();
        	} else {
        		p.getInventory().clear();
        	}                  
            
            p.sendMessage(ChatColor.DARK_GREEN+"You left the table.");
		}
		// Also runs when the player was not seated; with no players left the frames are emptied,
		// the dealer sign reset and the timer stopped.
		if(seatnr <= 1) {
			 t.emptyFrames();  //removes cards        
	         seat[0].resetSign();
	         t.stopTimer();
		}			
	}

	/**
	 * Searches only player seats, so the dealer's null player is never compared; -1 means not
	 * seated.
	 */
	public int getSeatIndex(Player p){
		for(int n = 1; n < seatnr; n++){
    		if(p.equals(seat[n].p)){ //checks if the player is in the array
				return n;				
			}			
		}
		return -1;
	}
	
	/**
	 * Draws one card into a seat's hand, first replacing an empty deck with a fresh shuffled one.
	 * Cards that giveValue scores as 11 raise the seat's aces count, and the card is also passed
	 * to the table for display.
	 */
	private String Card(int Playernr){      
        String Card = deck.DrawCard();
        if(Card.equals("--")){           
            newDeck();
            Card = deck.DrawCard();
        }
        seat[Playernr].cards[seat[Playernr].count] = Card;  //stores the card in the seat's hand          
        seat[Playernr].count++;
        
        if (seat[Playernr].giveValue(Card) == 11){
        	seat[Playernr].aces++;
        }
        t.giveCard(seat[Playernr].p,Card);
        return Card;
        
	}
	
	public void Hit(int Playernr) {  
		if (!seat[Playernr].lock && !seat[Playernr].stay){        
			Card(Playernr);
			
			// Going over 21 busts the hand and stands it at once, which can end the whole round.
			if(seat[Playernr].givePoints() > 21) {			
				seat[Playernr].busted = true;
				Output(Playernr,"Bust!");
				Stay(Playernr);
			}
	        seat[Playernr].updateSign();
	        // Records the table's tick count as this seat's last action.
	        seat[Playernr].lastactionticks = t.ticks;
		}         
	}
	
	/**
	 * The first call locks and stands the seat, then either lists who is still playing or, for the
	 * last open hand, ends the round. Later calls on a locked seat only repeat the waiting list
	 * until the round has ended.
	 */
	public void Stay(int Playernr) {    	
		if (!seat[Playernr].lock){
			seat[Playernr].updateSign();
			seat[Playernr].lock = true;
			seat[Playernr].stay = true;
	    	if(!isFinished()){        		
	    		CommandSender sender = seat[Playernr].p;
	    		sender.sendMessage(ChatColor.GREEN + "Now you have to wait until all players are finished.");
	    		String[] unfinished = getUnfinished();
	    		sender.sendMessage(ChatColor.GREEN + "Waiting for:");
	    		for (int i = 0; i < unfinished.length; i++){
	    			sender.sendMessage(ChatColor.GREEN + unfinished[i]);
	    		}
	    	} else EndRound();
		} else {
			if (!seat[Playernr].end){
				CommandSender sender = seat[Playernr].p;
				String[] unfinished = getUnfinished();
		    	sender.sendMessage(ChatColor.GREEN + "Waiting for:");
		    	for (int i = 0; i < unfinished.length; i++){
		    		sender.sendMessage(ChatColor.GREEN + unfinished[i]);
		    	}
			}
		}
	}
	
	/**
	 * The first seat of a round resets the dealer and deals it one card; the rest of the dealer's
	 * hand comes in EndRound. Each player then gets two fresh cards, and 21 from those two is a
	 * blackjack.
	 */
	public void newRound(int Playernr){
		if (!newround){
			newround = true;
			t.emptyFrames ();
			seat[0].newRound();
			Card(0);
			seat[0].updateSign();
		}
		
		seat[Playernr].p.getInventory().clear();   
		seat[Playernr].lock = false;
		seat[Playernr].newRound();
		Card(Playernr);
		Card(Playernr);
		if(seat[Playernr].givePoints() == 21){
			seat[Playernr].bj = true;
		}
		seat[Playernr].updateSign();
		seat[Playernr].p.updateInventory();
		seat[Playernr].setTicks ();
	
		seat[Playernr].p.sendMessage(ChatColor.DARK_GREEN+"You joined a new round.");
	}
	
	public void newDeck(){
		deck = new DECK();
		Output(0,"The dealer mixed a new deck.");
	}
	
	/**
	 * Settles one seat and returns the payout factor on the stake withdrawn when the hand began: 0
	 * loses it, 1 returns it on a push, 2 pays a win and 2.5 a blackjack. Example: stake 10 with a
	 * blackjack against no dealer blackjack credits 25. The checks run in order, and the first
	 * match sets end so the rest are skipped.
	 */
	private double End(int Playernr) {       
        Output(Playernr,"Your score: " + seat[Playernr].givePoints());
        Output(Playernr,"Dealer's score: " + seat[0].givePoints());
        
        boolean end = false; //disables next rules if the game is finished
        double result = 1;
        int scoreP = seat[Playernr].givePoints();
        int scoreD = seat[0].givePoints();
        
        // Two blackjacks push, keeping result at 1.
        if(seat[0].bj && seat[Playernr].bj){
        	Output(Playernr,"PUSH!");
        	end = true;
        }
        if(seat[Playernr].bj && seat[0].bj){
        	Output(Playernr,"You both got a blackjack! :O");
        }
        else {
        	if(seat[Playernr].bj) {Output(Playernr,"Winner Winner Chicken Dinner!!!"); }
        	if(seat[0].bj) {Output(Playernr,"The dealer got a blackjack. :("); }
        }
        if(!end && seat[0].bj && !seat[Playernr].bj){
        	Output(Playernr,"The dealer wins. :(");
        	result = 0;
        	end = true;
        }
        if(!end && !seat[0].bj && seat[Playernr].bj){
        	Output(Playernr,"You win. :)");
        	result = 2.5;
        	end = true;
        }
        // A busted player loses even when the dealer busts too.
        if(!end && scoreD > 21 && scoreP > 21){ //both over 21
        	Output(Playernr,"The dealer wins. :(");
        	result = 0;
        	end = true;
        }
        if(!end && scoreP > 21 && scoreD <= 21){ //player over 21
        	Output(Playernr,"The dealer wins. :(");
        	result = 0;
        	end = true;
        }
        if(!end && scoreD > 21 && scoreP <= 21){ //dealer over 21
        	Output(Playernr,"You win. :)");
        	result = 2;
        	end = true;
        }
        if(!end && scoreD > scoreP) { //dealer's score is higher than player's
        	Output(Playernr,"The dealer wins. :(");
        	result = 0;
        	end = true;
        }	
        if(!end && scoreD == scoreP) { //it's equals
        	Output(Playernr,"PUSH!");
        	end = true;
        }
        if(!end) { //the player wins
        	Output(Playernr,"You win. :)");
        	result = 2;
        	end = true;
        	
        }
        seat[Playernr].lock = true;
        seat[Playernr].end = true;
        changeMoney(seat[Playernr].p,seat[Playernr].stake*result);
        return result;      
	}

	/**
	 * Playernr 0 is the dealer, so the text goes to every seated player instead.
	 */
	private void Output(int Playernr, String text){
		if (Playernr == 0) {
			for (int i = 1; i < seatnr; i++){
				Output(i,text);
			}
		} else {
			seat[Playernr].p.sendMessage(ChatColor.GREEN + text);
		}
	}
	
	/**
	 * Negative amounts withdraw and positive ones deposit. Returns false only when the balance is
	 * below a withdrawal; a failed transaction is reported by message but still returns true.
	 */
	private boolean changeMoney(Player p, double amount){
		if (t.econ.getBalance(p.getName()) < amount*(-1) ) { //player doesn't have enough money for this amount
			return false;
		}
		if (amount >= 0){ //adds amount to balance
			EconomyResponse r = t.econ.depositPlayer(p.getName(), amount); 	
			if (!r.transactionSuccess()) { //transaction fails
				p.sendMessage(ChatColor.DARK_RED+"An error occured while transferring your money.");
			}
		} else { //withdraws amount from balance
			EconomyResponse r = t.econ.withdrawPlayer(p.getName(), amount*(-1));
			if (!r.transactionSuccess()) {
				p.sendMessage(ChatColor.DARK_RED+"An error occured while transferring your money.");
			}			
		}
		return true;
	}
	
	/**
	 * True when every player has stood or ended, and also true with no players.
	 */
	public boolean isFinished(){
		 for(int i=1;i<seatnr;i++){
	     	if(!(seat[i].stay) && !(seat[i].end)) return false;
	     }
		 return true;
	}
	
	private void EndRound(){		
		// The dealer draws while below 17, and only a two-card 21 counts as a dealer blackjack.
		while (seat[0].givePoints() < 17){           
            Card(0);              
        }            
        seat[0].updateSign();
           
        if(seat[0].givePoints() == 21 && seat[0].count == 2){
            seat[0].bj = true;
        }         
		// Only seats not yet ended are settled, so none is paid twice.
		for(int i=1;i<seatnr;i++){
			if(!seat[i].end) End(i);
		}
		// Clearing the flag lets the next player who joins start a fresh dealer hand.
		newround = false;
	}
	
	/**
	 * Only when the table is enabled, refunds every unsettled stake, clears or restores
	 * inventories, frees all player seats and resets seatnr to 1.
	 */
	public void close(){		
		if (t.enabled){			
			if (inv == null){				
				for (int i = 1; i < seatnr; i++){					
					if (!seat[i].end) changeMoney(seat[i].p,seat[i].stake); //a finished round was paid already
					seat[i].p.sendMessage(ChatColor.DARK_GREEN+"Your table has been closed.");
					seat[i].p.getInventory().clear();
					seat[i] = null;					
				}
				seatnr = 1;
			} else {				
				t.fm.readInventoryDatabase();
				for (int i = 1; i < seatnr; i++){					
					if (!seat[i].end) changeMoney(seat[i].p,seat[i].stake); //a finished round was paid already
					try {
						inv.restoreInv(seat[i].p);
						t.fm.inventories.remove(seat[i].p.getName());
					} catch (IOException e) {						
						e.printStackTrace();
					} catch (InvalidConfigurationException e) {						
						e.printStackTrace();
					}					
					seat[i].p.sendMessage(ChatColor.DARK_GREEN+"Your table has been closed.");
					seat[i] = null;					
				}
				seatnr = 1;
				t.fm.saveInventoryDatabase();
			}			
		}
	}
	
	/**
	 * Collects the names of players who have neither stood nor ended into a buffer, then copies
	 * them into an array of exact length.
	 */
	private String[] getUnfinished(){
		String[] result = new String[4];
		int nr = 0;
		for (int i = 1; i < seatnr; i++){
			if (!seat[i].stay && !seat[i].end){
				result[nr] = seat[i].p.getName();
				nr++;
			}
		}
		
		String[] unfinished = new String[nr];
		for (int i = 0; i < nr; i++){
			unfinished[i] = result[i];
		}
		return unfinished;
	}	
	
	/**
	 * Returns false at the first slot or armor piece holding anything but air; null slots count as
	 * empty.
	 */
	public boolean hasEmptyInv(Player p){		
		for (int i = 0; i< p.getInventory().getContents().length; i++){
			 if (p.getInventory().getContents()[i] != null && !Material.AIR.equals(p.getInventory().getContents()[i].getType())) return false;
		}
		 for (int i = 0; i< p.getInventory().getArmorContents().length; i++){
				 if (p.getInventory().getArmorContents()[i] != null && !Material.AIR.equals(p.getInventory().getArmorContents()[i].getType())) return false;
		}
		 
		return true;
	}	
}
