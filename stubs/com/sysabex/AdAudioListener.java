// Stand-in for the ad network's AdAudioListener (an ad service, not rebuilt): an audio ad's events.
package com.sysabex;

public interface AdAudioListener extends AdListener {
    void onAdProgress();

    void onAdFinished();
}
