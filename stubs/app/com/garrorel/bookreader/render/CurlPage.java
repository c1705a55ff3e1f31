// Stand-in for the page-curl renderer's page: it only holds the textures and colours that
// CurlView draws.
package com.garrorel.bookreader.render;

import android.graphics.Bitmap;

public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	Bitmap front;
	Bitmap back;
	int frontColor;
	int backColor;

	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0)
			front = texture;
		if ((side & SIDE_BACK) != 0)
			back = texture;
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
			front = null;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
			back = null;
		}
	}
}
