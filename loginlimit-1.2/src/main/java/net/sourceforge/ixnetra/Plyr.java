/*
 * Holds a player name and its count of refused retries, which LoginLimit increments and checks
 * against its reattempt limit.
 */
package net.sourceforge.ixnetra;

public class Plyr {
	String name;
	int count;
	
	public Plyr(String playerName){
		name = playerName;
		count = 0;
	}
	
	public void increment(){
		count++;
	}
	
	public boolean equals(Plyr p){
		return (this.getName().equals(p.getName()));
	}
	
	public int getCount(){
		return count;
	}
	
	public String getName(){
		return name;
	}
}
