/*
 * Draws one text element at a baseline point, styling the paint from a base text size, and moves
 * the given bounds to sit above that baseline.
 */
package com.garrorel.bookreader.book.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garrorel.bookreader.book.text.TextElement;

public class CommandTextOut extends DrawCommand {

    public TextElement element;
    private float posX;
    private float posY;
    private int baseTextSize;
    
    public CommandTextOut(TextElement element, float posX, float posY, int baseTextSize, Rect bounds) { 
        this.element = element; this.posX = posX; this.posY = posY; this.baseTextSize = baseTextSize; this.bounds = bounds;
        // With posY 100 and a height of 20, the box spans 80 to 100. The caller's Rect is moved in
        // place.
        this.bounds.offsetTo((int)posX, (int)posY-bounds.height());
    }

    @Override
    public void draw(Canvas c, Paint p) {
        // Empty text draws nothing and leaves the paint untouched.
        if (element.text.length()!=0) {
            element.style.applyToPaint(p, baseTextSize);
            p.setTextAlign(Paint.Align.LEFT);
            c.drawText(element.text, posX, posY, p);
        }
    }
}
