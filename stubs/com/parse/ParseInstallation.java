// Stand-in for the Parse SDK (the hosted service is retired): this device's installation.
package com.parse;

public class ParseInstallation extends ParseObject {
    private static ParseInstallation current;

    private ParseInstallation() {
        super("_Installation");
    }

    /**
     * Lives only for this process; the real installation is kept on disk.
     */
    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }
}
