// Stand-in for the Parse SDK (the hosted service is retired): told when a save is done.
package com.parse;

public abstract class SaveCallback {
    public abstract void done(ParseException e);
}
