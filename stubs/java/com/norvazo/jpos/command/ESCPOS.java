// Stand-in for the printer library's ESC/POS command builder (com.norvazo.jpos.command.ESCPOS), which no
// registry serves: each method returns the ESC/POS bytes of one command.
package com.norvazo.jpos.command;

public class ESCPOS {

    /** ESC ! n: print mode (0x08 emphasized, 0x10 double height, 0x20 double width, 0x80 underline) */
    public byte[] ESC_EXCLAMATION(int n) {
        return new byte[]{0x1b, 0x21, (byte) n};
    }

    /** ESC a n: justification, 0 left, 1 centre, 2 right */
    public byte[] ESC_a(int n) {
        return new byte[]{0x1b, 0x61, (byte) n};
    }

    /** ESC d n: print and feed n lines */
    public byte[] ESC_d(int n) {
        return new byte[]{0x1b, 0x64, (byte) n};
    }

    /** GS ! n: character size, width multiple in the high nibble, height in the low */
    public byte[] GS_EXCLAMATION(int n) {
        return new byte[]{0x1d, 0x21, (byte) n};
    }

    /** GS V m: cut paper, 0 full, 1 partial */
    public byte[] GS_V(int m) {
        return new byte[]{0x1d, 0x56, (byte) m};
    }

    /** GS v 0 m xL xH yL yH d...: raster bit image, x in bytes, y in dots */
    public byte[] GS_v(int m, int xL, int xH, int yL, int yH, byte[] data) {
        return join(new byte[]{0x1d, 0x76, 0x30, (byte) m, (byte) xL, (byte) xH, (byte) yL, (byte) yH}, data);
    }

    /** GS w n: bar code module width */
    public byte[] GS_w(int n) {
        return new byte[]{0x1d, 0x77, (byte) n};
    }

    /** GS h n: bar code height in dots */
    public byte[] GS_h(int n) {
        return new byte[]{0x1d, 0x68, (byte) n};
    }

    /** GS H n: HRI position, 0 none, 1 above, 2 below, 3 both */
    public byte[] GS_H(int n) {
        return new byte[]{0x1d, 0x48, (byte) n};
    }

    /** GS k m n d...: bar code of system m (65-73) with n data bytes */
    public byte[] GS_k(int m, int n, byte[] data) {
        return join(new byte[]{0x1d, 0x6b, (byte) m, (byte) n}, data);
    }

    /** DLE EOT n: real-time status request */
    public byte[] DLE_EOT(int n) {
        return new byte[]{0x10, 0x04, (byte) n};
    }

    /** FS p n m: print NV bit image n in mode m */
    public byte[] FS_p(int n, int m) {
        return new byte[]{0x1c, 0x70, (byte) n, (byte) m};
    }

    private static byte[] join(byte[] head, byte[] data) {
        byte[] out = new byte[head.length + data.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(data, 0, out, head.length, data.length);
        return out;
    }
}
