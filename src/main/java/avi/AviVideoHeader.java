/*
 * Reads a 40-byte header into codec, flags, width and height, and reports whether flags bit 0x10
 * is set.
 */
package avi;

import com.google.android.exoplayer2.util.ParsableByteArray;

final class AviVideoHeader implements AviHeader {
    public final int codec;
    public final int flags;
    public final int width;
    public final int height;

    private AviVideoHeader(int codec, int flags, int width, int height) {
        this.codec = codec;
        this.flags = flags;
        this.width = width;
        this.height = height;
    }

    public boolean isKeyframe() {
        return (flags & 0x10) == 0x10;
    }

    @Override
    public int getType() {
        return 1751742049; // "avih" as a little-endian fourCC
    }

    /**
     * The skips step over unused words so each read lands on its fixed offset. The reader ends
     * exactly 40 bytes past where it started.
     */
    public static AviVideoHeader parse(ParsableByteArray reader) {
        int codecFourCC = reader.readLittleEndianInt();
        reader.skipBytes(8);
        final int flags = reader.readLittleEndianInt();
        final int width = reader.readLittleEndianInt();
        reader.skipBytes(4);
        final int height = reader.readLittleEndianInt();
        reader.skipBytes(12);
        return new AviVideoHeader(codecFourCC, flags, width, height);
    }
}
