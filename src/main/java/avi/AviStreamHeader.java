/*
 * Turns the fixed-layout body of an AVI stream header chunk into immutable fields, then derives a
 * duration and a track type from them. parse reads the fields in file order and skips the bytes
 * this class does not keep. getDurationUs treats length as a count of units, each lasting
 * scale/rate seconds. getTrackType maps the stream type fourCC to a track type constant, and
 * returns -1 with a warning for any other value.
 */
package avi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Log;

final class AviStreamHeader implements AviHeader {

    public final int streamType;
    public final int handler;
    public final int scale;
    public final int rate;
    public final int length;
    public final int suggestedBufferSize;

    private AviStreamHeader(int streamType, int handler, int scale, int rate, int length,
                            int suggestedBufferSize)
    {
        this.streamType = streamType;
        this.handler = handler;
        this.scale = scale;
        this.rate = rate;
        this.length = length;
        this.suggestedBufferSize = suggestedBufferSize;
    }

    @Override
    public int getType() {
        return 1752331379; // "strh" as a little-endian fourCC
    }

    public long getDurationUs() {
        // Microseconds = length * scale * 1,000,000 / rate, with the product formed as a long so
        // it cannot overflow int. For example, length 300, scale 1 and rate 30 give 10,000,000 µs,
        // which is 10 s.
        return Util.scaleLargeTimestamp(length, scale * 1000000L, rate);
    }

    public int getTrackType() {
        switch (streamType) {
            case 1935960438: // "vids"
                return C.TRACK_TYPE_VIDEO;
            case 1935963489: // "auds"
                return C.TRACK_TYPE_AUDIO;
            case 1937012852: // "txts"
                return C.TRACK_TYPE_TEXT;
        }
        Log.w(TAG, "Found unsupported streamType fourCC: "
                + Integer.toHexString(streamType));
        // Callers get -1 for any stream type other than the three matched above, so they must
        // check for it before using the result as a track type.
        return -1;
    }

    /**
     * Reads 48 bytes in total, so the reader must sit at the start of the chunk body with at least
     * that many bytes left. The skips keep the later reads aligned with their offsets.
     */
    public static AviStreamHeader parse(ParsableByteArray reader) {
        final int streamType = reader.readLittleEndianInt();
        reader.skipBytes(12);
        final int handler = reader.readLittleEndianInt();
        final int scale = reader.readLittleEndianInt();
        final int rate = reader.readLittleEndianInt();
        reader.skipBytes(4);
        final int length = reader.readLittleEndianInt();
        final int suggestedBufferSize = reader.readLittleEndianInt();
        reader.skipBytes(8);
        return new AviStreamHeader(streamType, handler, scale, rate, length, suggestedBufferSize);
    }

    private static final String TAG = "AviStreamHeaderChunk";
}
