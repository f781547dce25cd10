// Stand-in for the Parse SDK (the hosted service is retired): finds the stored objects of a class
// whose fields equal the given values.
package com.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final Map<String, Object> constraints = new LinkedHashMap<String, Object>();

    public ParseQuery(String className) {
        this.className = className;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> found = new ArrayList<T>();
        synchronized (ParseObject.store) {
            for (ParseObject object : ParseObject.store) {
                if (object.className.equals(className) && matches(object)) {
                    found.add((T) object);
                }
            }
        }
        return found;
    }

    private boolean matches(ParseObject object) {
        for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
            Object value = object.get(constraint.getKey());
            Object wanted = constraint.getValue();
            if (value instanceof ParseObject && wanted instanceof ParseObject) {
                if (((ParseObject) value).objectId == null
                        || !((ParseObject) value).objectId.equals(((ParseObject) wanted).objectId)) {
                    return false;
                }
            } else if (value == null ? wanted != null : !value.equals(wanted)) {
                return false;
            }
        }
        return true;
    }
}
