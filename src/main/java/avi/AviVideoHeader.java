package avi;

import t6.k0_2;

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

    /**
     * True when bit 0x10 of flags is set, whatever the other bits; e.g. 0x30 gives true, 0x20
     * false.
     */
    public boolean isKeyframe() {
        return (flags & 0x10) == 0x10;
    }

    @Override
    public int getType() {
        return 1751742049; // "avih" as a little-endian fourCC
    }

    /**
     * The read order fixes which stored value becomes codec, flags, width and height.
     */
    public static AviVideoHeader parse(k0_2 reader) {
        int codecFourCC = reader.u();
        reader.V(8);
        final int flags = reader.u();
        final int width = reader.u();
        reader.V(4);
        final int height = reader.u();
        reader.V(12);
        return new AviVideoHeader(codecFourCC, flags, width, height);
    }
}
