/*
 * Draws part of a bitmap onto a canvas. The src rectangle selects the part, and the inherited
 * bounds are both the destination and the area used for hit tests.
 */
package com.garrorel.bookreader.book.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CommandDrawImage extends DrawCommand {
    
    private Bitmap bitmap;
    private Rect src;
  
    public CommandDrawImage(Bitmap bitmap, Rect src, Rect bounds) {
        this.bitmap = bitmap; this.src = src; this.bounds = bounds; 
    }

    @Override
    public void draw(Canvas c, Paint p) {
        c.drawBitmap(bitmap, src, bounds, p);
    }
}
