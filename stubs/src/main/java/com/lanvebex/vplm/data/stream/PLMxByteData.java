// Stand-in for the host PLM platform API (VPM side): plain in-memory view of matrix.db.Store.
package com.lanvebex.vplm.data.stream;

/** One stream of a representation: its kind and its bytes. */
public class PLMxByteData {
    private final int kind;
    private final byte[] data;

    public PLMxByteData(int kind, byte[] data) {
        this.kind = kind;
        this.data = data == null ? new byte[0] : data.clone();
    }

    public int getKind() { return kind; }

    public byte[] getData() { return data.clone(); }
}
