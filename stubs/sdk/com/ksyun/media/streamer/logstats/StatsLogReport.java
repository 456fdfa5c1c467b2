// Stand-in for the media SDK's statistics log: only its listener type.
package com.ksyun.media.streamer.logstats;

public class StatsLogReport {
    public interface OnLogEventListener {
        void onLogEvent(StringBuilder singleLogContent);
    }
}
