package com.calvilor.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvilor.domain.DumpLogger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QRCodeGenerator {

    /**
     * Black on white QR code of the text, at least width x height pixels (zxing enlarges it when
     * the code needs more). Null when the text cannot be encoded.
     */
    public static Bitmap generateQRCodeBitmap(String text, int width, int height) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            DumpLogger.log("QRCodeGenerator. Exception creating QR code: " + e.getMessage());
            return null;
        }
    }
}
