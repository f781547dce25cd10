// Stand-in for the Parse SDK (the hosted service is retired): an object of a class, kept in an
// in-memory store once saved.
package com.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {
    static final List<ParseObject> store = new ArrayList<ParseObject>();
    private static int lastId;

    final String className;
    String objectId;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    Object get(String key) {
        return values.get(key);
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public ParseObject getParseObject(String key) {
        Object value = values.get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    /**
     * Reloads nothing; the real fetch pulls fields from the server.
     */
    public ParseObject fetch() throws ParseException {
        if (objectId == null) {
            throw new ParseException("object not saved: " + className);
        }
        return this;
    }

    public ParseObject fetchIfNeeded() throws ParseException {
        return fetch();
    }

    public void save() throws ParseException {
        synchronized (store) {
            if (objectId == null) {
                objectId = className + "-" + (++lastId);
                store.add(this);
            }
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Runs save on the caller's thread and calls back before returning; the real SDK saves in the
     * background and calls back later.
     */
    public void saveInBackground(SaveCallback callback) {
        ParseException error = null;
        try {
            save();
        } catch (ParseException e) {
            error = e;
        }
        if (callback != null) {
            callback.done(error);
        }
    }
}
