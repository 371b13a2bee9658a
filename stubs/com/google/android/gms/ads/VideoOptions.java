package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's video options. The stand-in's test ads hold no video,
 * so there is nothing for the options to change.
 */
public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
