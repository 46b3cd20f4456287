// Stand-in for the printer library's ImageLoader, which no registry serves:
// reads an image file into grey levels [x][y] (0 black .. 255 white, transparency as white paper).
package com.norvazo.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoader {

    private static final int THRESHOLD = 128; // grey levels below it print black

    /** @return the grey levels, or null when the file is no image BitmapFactory can decode */
    public int[][] imageLoad(String path) throws IOException {
        if (!new File(path).canRead()) throw new FileNotFoundException(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[][] grey = new int[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int c = bitmap.getPixel(x, y), a = Color.alpha(c);
                int lum = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                grey[x][y] = (lum * a + 255 * (255 - a)) / 255;
            }
        }
        bitmap.recycle();
        return grey;
    }

    public int getThresHoldValue() {
        return THRESHOLD;
    }
}
