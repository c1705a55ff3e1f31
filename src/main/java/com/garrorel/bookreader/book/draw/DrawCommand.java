/*
 * Base for page drawing commands: subclasses set bounds and draw, and hit tests and overlap checks
 * read bounds.
 */
package com.garrorel.bookreader.book.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class DrawCommand {

    protected Rect bounds;
    
    /**
     * Coordinates are cut to int first, so 10.9 is tested as 10.
     */
    public boolean contains(float x, float y) {
        return bounds.contains((int)x, (int)y);
    }
    
    public boolean intersect(Rect r) {
        return Rect.intersects(bounds, r);
    }
    
    public abstract void draw(Canvas c, Paint p);
    
}
