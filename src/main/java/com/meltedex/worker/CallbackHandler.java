/*
 * Receives the live flag and server message after each resume check.
 */
package com.meltedex.worker;

public interface CallbackHandler {
	public void onDataUpdated(boolean isTournamentLive, String message);
}
