// Stand-in for the printer library's MobileImageConverter, which no registry
// serves: turns grey levels [x][y] into a 1-bit printer raster, rows top down, leftmost dot in the high
// bit, 1 = black (the layout of ESC/POS GS v 0 and CPCL EG).
package com.norvazo.jpos.image;

public class MobileImageConverter {

    private int byteWidth, height;

    public int getByteWidth(int width) {
        return (width + 7) / 8;
    }

    public byte[] convertBitImage(int[][] grey, int threshold) {
        int width = grey.length;
        height = width == 0 ? 0 : grey[0].length;
        byteWidth = getByteWidth(width);
        byte[] raster = new byte[byteWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (grey[x][y] < threshold) raster[y * byteWidth + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return raster;
    }

    /** Raster width in bytes, low and high byte; height in dots, low and high byte. */
    public int getxL() {
        return byteWidth % 256;
    }

    public int getxH() {
        return byteWidth / 256;
    }

    public int getyL() {
        return height % 256;
    }

    public int getyH() {
        return height / 256;
    }
}
