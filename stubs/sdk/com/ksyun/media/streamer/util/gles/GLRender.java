// Stand-in for the media SDK's GL renderer: it renders nothing; filters are built against it.
package com.ksyun.media.streamer.util.gles;

public class GLRender {
}
