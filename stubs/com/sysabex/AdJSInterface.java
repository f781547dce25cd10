// Stand-in for the ad network's AdJSInterface (an ad service, not rebuilt): decode returns its
// argument unchanged.
package com.sysabex;

public class AdJSInterface {
    public static String decode(String s) {
        return s;
    }
}
