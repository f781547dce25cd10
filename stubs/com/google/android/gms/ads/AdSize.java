// Stand-in for Google Mobile Ads (not served): a banner's size in dp; -1 is the full width.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * The real SDK gives -2, automatic height.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
