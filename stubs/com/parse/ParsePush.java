// Stand-in for the Parse SDK (the hosted service is retired): subscribing adds the channel to the
// installation's channels.
package com.parse;

import java.util.ArrayList;
import java.util.List;

public class ParsePush {
    @SuppressWarnings("unchecked")
    public static void subscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        List<String> channels = (List<String>) installation.get("channels");
        if (channels == null) {
            channels = new ArrayList<String>();
        }
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        installation.put("channels", channels);
        installation.saveInBackground(callback);
    }
}
