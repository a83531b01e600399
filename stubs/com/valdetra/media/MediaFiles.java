// Stand-in for the media app (com.valdetra.media, another program): the marker its scanner stores for a
// missing title or artist tag. The launcher compares displayName/artist with it.
package com.valdetra.media;

public final class MediaFiles {
    public static final String UNKNOWN = "<unknown>";

    private MediaFiles() {
    }
}
