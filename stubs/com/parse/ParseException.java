// Stand-in for the Parse SDK (the hosted service is retired): a failed call.
package com.parse;

public class ParseException extends Exception {
    /**
     * Takes no error code, unlike the real exception.
     */
    public ParseException(String message) {
        super(message);
    }
}
