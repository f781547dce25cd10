/*
 * Checked exception raised when the init request gives no result.
 */
package com.meltedex.worker;

class RegistrationException extends Exception {

	private static final long serialVersionUID = 5109809228104242263L;

	public RegistrationException(String message){
		super(message);
	}
	
}
