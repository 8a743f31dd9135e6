package avi;

import t6.a1_2;
import t6.k0_2;
import t6.x_2;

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
        // The long literal keeps scale * 1000000 from overflowing int, which would happen for a
        // scale of 2148 and above.
        return a1_2.V0(length, scale * 1000000L, rate);
    }

    /**
     * Any streamType outside the three listed is logged in hex and gives -1, so callers must
     * handle -1.
     */
    public int getTrackType() {
        switch (streamType) {
            case 1935960438: // "vids"
                return 2;
            case 1935963489: // "auds"
                return 1;
            case 1937012852: // "txts"
                return 3;
        }
        x_2.i(TAG, "Found unsupported streamType fourCC: "
                + Integer.toHexString(streamType));
        return -1;
    }

    /**
     * The reads follow the header's field order; moving one shifts every later field.
     */
    public static AviStreamHeader parse(k0_2 reader) {
        final int streamType = reader.u();
        reader.V(12);
        final int handler = reader.u();
        final int scale = reader.u();
        final int rate = reader.u();
        reader.V(4);
        final int length = reader.u();
        final int suggestedBufferSize = reader.u();
        reader.V(8);
        return new AviStreamHeader(streamType, handler, scale, rate, length, suggestedBufferSize);
    }

    private static final String TAG = "AviStreamHeaderChunk";
}
