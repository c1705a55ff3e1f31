// Stand-in for the page-curl renderer, which draws with OpenGL on a phone: a plain View that shows
// the current page (or, in two-page mode, the back of the sheet before the current one on the left
// and the current sheet's front on the right) and turns pages on a tap at either side, with no
// curl animation.
package com.garrorel.bookreader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class CurlView extends View {

	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		boolean haveNextPage(int index);

		boolean havePrevPage(int index);

		void drawPage(CurlPage page, int index);

		void startCurl(int curlDirection);

		void endCurl(int curlDirection);

		boolean onTouch(View view, MotionEvent me);

		void longClick();
	}

	public interface SizeChangedObserver {
		void onSizeChanged(int width, int height);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private volatile int viewMode = SHOW_ONE_PAGE;
	private volatile int currentIndex = 0;
	private CurlPage page;
	private CurlPage leftPage;
	private boolean touchTaken;
	private boolean longPressed;
	private float downX;
	private final GestureDetector gestureDetector;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				longPressed = true;
				if (pageProvider != null)
					pageProvider.longClick();
			}
		});
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		refresh();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		refresh();
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Called from the book's build thread too, so it only posts a redraw.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
		refresh();
	}

	public void refresh() {
		page = null;
		postInvalidate();
	}

	/**
	 * Empty here, and onResume below is empty too, because this plain View has no render thread to
	 * pause or resume, unlike an OpenGL surface view.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedObserver != null)
			sizeChangedObserver.onSizeChanged(w, h);
		refresh();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageProvider == null || getWidth() == 0 || getHeight() == 0)
			return;
		if (page == null)
			drawPage();
		if (viewMode == SHOW_TWO_PAGES) {
			int half = getWidth() / 2;
			if (leftPage != null)
				drawSide(canvas, leftPage.back, leftPage.backColor, new Rect(0, 0, half, getHeight()), true);
			drawSide(canvas, page.front, page.frontColor, new Rect(half, 0, getWidth(), getHeight()), false);
		} else {
			drawSide(canvas, page.front, page.frontColor, new Rect(0, 0, getWidth(), getHeight()), false);
		}
	}

	/**
	 * The back of a sheet comes mirrored, as seen from behind; it is mirrored back to show.
	 */
	private void drawSide(Canvas canvas, Bitmap texture, int color, Rect dst, boolean mirrored) {
		canvas.save();
		canvas.clipRect(dst);
		if (texture == null) {
			canvas.drawColor(color);
		} else {
			Matrix matrix = new Matrix();
			matrix.setScale(dst.width() / (float) texture.getWidth(), dst.height() / (float) texture.getHeight());
			if (mirrored) {
				matrix.postScale(-1, 1);
				matrix.postTranslate(dst.width(), 0);
			}
			matrix.postTranslate(dst.left, dst.top);
			canvas.drawBitmap(texture, matrix, null);
		}
		canvas.restore();
	}

	/**
	 * The provider sees each touch first. A tap it leaves turns the page: forward when it began
	 * on the right half, back when on the left half.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (pageProvider == null)
			return false;
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			touchTaken = pageProvider.onTouch(this, me);
			longPressed = false;
			downX = me.getX();
		} else if (!touchTaken) {
			pageProvider.onTouch(this, me);
		}
		if (touchTaken)
			return true;
		gestureDetector.onTouchEvent(me);
		if (me.getAction() == MotionEvent.ACTION_UP && !longPressed) {
			if (downX > getWidth() / 2f && pageProvider.haveNextPage(currentIndex))
				turn(1);
			else if (downX <= getWidth() / 2f && pageProvider.havePrevPage(currentIndex))
				turn(-1);
		}
		return true;
	}

	/**
	 * As the curl shows the page it uncovers, that page is drawn before the curl ends.
	 */
	private void turn(int direction) {
		pageProvider.startCurl(direction);
		currentIndex += direction;
		drawPage();
		invalidate();
		pageProvider.endCurl(direction);
	}

	/**
	 * In two-page mode the left half shows the back of the sheet before; there is none at index 0.
	 */
	private void drawPage() {
		leftPage = null;
		if (viewMode == SHOW_TWO_PAGES && currentIndex > 0) {
			leftPage = new CurlPage();
			pageProvider.drawPage(leftPage, currentIndex - 1);
		}
		page = new CurlPage();
		pageProvider.drawPage(page, currentIndex);
	}
}
