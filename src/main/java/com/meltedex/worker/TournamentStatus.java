/*
 * Result of a resume call: the live flag and the server's message.
 */
package com.meltedex.worker;

class TournamentStatus {
	boolean isLive;
	String message;
	
	public TournamentStatus(boolean isLive, String message){
		this.isLive = isLive;
		this.message = message;
	}
}
