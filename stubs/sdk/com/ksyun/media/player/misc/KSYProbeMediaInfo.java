// Stand-in for the player SDK's probe result: one stream's video size.
package com.ksyun.media.player.misc;

public class KSYProbeMediaInfo {
    public static class KSYProbeMediaData {
        private int videoWidth;
        private int videoHeight;

        public KSYProbeMediaData(int videoWidth, int videoHeight) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }
    }
}
