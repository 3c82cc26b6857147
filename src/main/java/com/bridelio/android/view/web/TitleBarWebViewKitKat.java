/*
 * A WebView that shows a title bar view above the page and, on KitKat, scrolls that bar away
 * through a simulated offset, mFakeScrollY, kept by normalizeFakeScrollY between -getTitleHeight()
 * (bar hidden) and 0 (bar fully shown). onInterceptTouchEvent claims vertical drags past the touch
 * slop, and onTouchEvent spends finger movement on mFakeScrollY while the bar is partly shown.
 * Other movement goes to the WebView through superTransformedTouchEvent, which shifts y so it is
 * relative to the page. onDraw, drawChild and the scroll-bar overrides use the same offset and
 * getTitleHeight(), so all title measures come from the view passed to setEmbeddedTitleBarCompat.
 * Nothing is offset until that method has been called.
 */
package com.bridelio.android.view.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClassic;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class TitleBarWebViewKitKat extends WebView implements WebViewClassic.TitleBarDelegate,
		TitleBarWebViewInterface {

	private static final String TAG = "TitleBarWebView";

	/**
	 * Reused by onDraw on every frame for the clip rectangle below the title bar.
	 */
	private final Rect mClipBounds = new Rect();

	/**
	 * Reused by onDraw to shift the page below the title bar.
	 */
	private final Matrix mMatrix = new Matrix();

	/** Hidden WebView#getVisibleTitleHeight, looked up by reflection */
	private Method mNativeGetVisibleTitleHeightMethod;

	/**
	 * The unwrapped title bar given to setEmbeddedTitleBarCompat; getTitleHeight and
	 * computeVerticalScrollRange read its height.
	 */
	private View mTitleBarView;

	/** 現在のスクロール位置 */
	private float mFakeScrollY = 0;

	/**
	 * When false, onDraw paints white instead of the page, and computeVerticalScrollRange counts
	 * only the title bar.
	 */
	private boolean mNeedDrawBody;

	/**
	 * Last y seen, shared by onInterceptTouchEvent and onTouchEvent; each MOVE measures its delta
	 * from here.
	 */
	private float mLastMotionY;

	private int mTouchSlop;

	/**
	 * ACTION_DOWN, MOVE が TitlebarやWebViewの中で発生したかどうかでMove時にdispatch
	 * するみ他Viewを変更する
	 */
	boolean mTouchInTitleBar, mTouchInBottomBar;

	/** ACTION_DOWNでタッチ座標をセーブ */
	float mPressedY;

	/** ACTION_UPまでMOVEが呼ばれていればmTouchMoveはtrue */
	boolean mTouchMove;
	int mTitleBarOffs;
	/**
	 * The TitleBarContainer wrapper added as a child in the workaround path. While it is null,
	 * getVisibleTitleHeightCompat tries the reflected method and onDraw skips clipping.
	 */
	View mTitleBar;

	private boolean mFromTouch;

	public TitleBarWebViewKitKat(Context context) {
		super(context);
		// init must run in every constructor so the touch slop and the reflected method are ready
		// before the first event.
		init();
	}

	/**
	 * @param context The Context the view is running in through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public TitleBarWebViewKitKat(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * @param context The Context the view is running in through which it can
	 *            access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a reference
	 *            to a style resource that supplies default values for the view.
	 *            Can be 0 to not look for defaults.
	 */
	public TitleBarWebViewKitKat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * child がタッチされた場合 true が返る。
	 */
	private boolean inChild(int x, int y) {

		if (getChildCount() > 0) {

			final int scrollY = getScrollY();

			final View child = getChildAt(0);

			// Only the first child is tested, with its vertical bounds shifted by the scroll; e.g.
			// top 0, bottom 100 and scrollY 40 give a hit for y in [-40, 60).
			return !(y < (child.getTop() - scrollY) ||
					y >= (child.getBottom() - scrollY) ||
					x < child.getLeft() ||
					x >= child.getRight());
		}
		return false;
	}

	/**
	 * Drag state lasts from ACTION_DOWN until UP or CANCEL.
	 */
	private boolean mIsBeingDragged = false;
	private int mActivePointerId = INVALID_POINTER;

	private static final int INVALID_POINTER = -1;

	/** 渡ってきたタッチイベントを子Viewにdispatchしない場合に使用 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
			// もしWVがフォーカスをもらっていて、縦移動が発生したらドラックされているとみなす。
			// ここはtrueを返したほうがより早いのでtrueを返す。
			return true;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE: {
			final int activePointerId = mActivePointerId;
			if (activePointerId == INVALID_POINTER) {
				// If we don't have a valid id, the touch down wasn't on
				// content.
				break;
			}

			final int pointerIndex = ev.findPointerIndex(activePointerId);
			final float y = ev.getY(pointerIndex);
			// Truncated to int; with a slop of 16, a 20-pixel vertical move starts a drag.
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			if (yDiff > mTouchSlop) {
				if (!mIsBeingDragged) {
					// まず、他にドラックさせたい。
					ev.setAction(MotionEvent.ACTION_DOWN);
					onTouchEvent(ev);
					ev.setAction(MotionEvent.ACTION_MOVE);
				}
				mIsBeingDragged = true;
				mLastMotionY = y;

			}
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			final float y = ev.getY();
			mIsBeingDragged = false;
			mLastMotionY = y;
			mActivePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsBeingDragged = false;
			mActivePointerId = INVALID_POINTER;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}

		// Returning true takes the rest of the gesture from the children, the title bar container
		// among them, so onTouchEvent receives it.
		return mIsBeingDragged;
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);
		if (pointerId == mActivePointerId) {

			// Hands tracking to the other of the first two pointers and takes its y, so the next
			// delta does not jump.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastMotionY = ev.getY(newPointerIndex);
			mActivePointerId = ev.getPointerId(newPointerIndex);
		}
	}

	/**
	 * Moves the embedded title bar with the fake scroll position before
	 * passing the remaining movement on to the WebView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		final float lastMotionY = mLastMotionY;

		final float y = event.getY();
		// Switches on the raw action, so pointer-down and pointer-up events, which carry index
		// bits, skip all cases.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:

			break;
		case MotionEvent.ACTION_MOVE:
			// A positive dy means the finger moved up.
			final float dy = mLastMotionY - y;

			// The bar is at least partly shown and the finger moves up, so the move hides the bar;
			// the WebView gets CANCEL so it drops its own gesture.
			if (mFakeScrollY > -getTitleHeight() && mFakeScrollY <= 0 && dy > 0) {

				// to ContentView
				event.setAction(MotionEvent.ACTION_CANCEL);
				superTransformedTouchEvent(event);
				event.setAction(action);
				// E.g. title 100, offset 0, a 30-pixel move gives -30. A 120-pixel move gives
				// -120, which passes -100, so the WebView gets a new DOWN moved down by the
				// 20-pixel overshoot before the offset is clamped to -100.
				mFakeScrollY -= mLastMotionY - y;
				mLastMotionY = y;
				if (mFakeScrollY <= -getTitleHeight()) {
					// ACTION_DOWN する
					event.setAction(MotionEvent.ACTION_DOWN);
					event.setLocation(event.getX(),
							event.getY() - (mFakeScrollY + getTitleHeight()));
					super.onTouchEvent(event);
					event.setAction(action);

					normalizeFakeScrollY();
				}

				invalidate();
				awakenScrollBars();
				return true;

			} else if (mFakeScrollY < 0 && mFakeScrollY >= -getTitleHeight() &&
					getScrollY() + dy < 0) {

				// While fully hidden the WebView owned the gesture, so it is cancelled before the
				// bar takes over.
				if (mFakeScrollY == -getTitleHeight()) {
					event.setAction(MotionEvent.ACTION_CANCEL);
					superTransformedTouchEvent(event);
					event.setAction(action);
				}
				mLastMotionY = y;
				// E.g. scrollY 10 and dy -30 add 20, so -100 becomes -80.
				mFakeScrollY -= getScrollY() + dy;

				normalizeFakeScrollY();
				invalidate();
				awakenScrollBars();
				return true;
			}
			mLastMotionY = y;
			break;
		}
		// All other movement goes to the WebView with shifted coordinates; mFromTouch is true only
		// during that call.
		mFromTouch = true;
		boolean b = superTransformedTouchEvent(event);
		mFromTouch = false;
		return b;
	}

	/**
	 * Shifts the event's y coordinate by the visible title bar area before
	 * passing it to the WebView, then restores it.
	 */
	private boolean superTransformedTouchEvent(MotionEvent ev) {
		boolean b;
		// mFakeScrollY never rises above 0, so this holds only when both are 0, e.g. before a
		// title bar has height; the event then passes unchanged.
		if (mFakeScrollY == getTitleHeight()) {
			b = super.onTouchEvent(ev);
		} else {
			final float visibleTitleHeightCompat = getVisibleTitleHeightCompat();
			// A touch below the shown part of the bar is moved up by scroll plus visible height.
			// E.g. visible 100 and scroll -40 turn y 150 into 90.
			if (visibleTitleHeightCompat > 0 && ev.getY() > visibleTitleHeightCompat) {

				final float y = ev.getY();
				ev.setLocation(ev.getX(), ev.getY() -
						(getScrollY(true) + visibleTitleHeightCompat));

				Log.d("TitleWeb", "transform touch in content" +
						(visibleTitleHeightCompat + getScrollY(true)));

				b = super.onTouchEvent(ev);
				// Restores y because onTouchEvent goes on using the same event object.
				ev.setLocation(ev.getX(), y);

			} else if (visibleTitleHeightCompat > 0 && mFakeScrollY > -getTitleHeight()) {
				final float y = ev.getY();
				ev.setLocation(ev.getX(), ev.getY() - mFakeScrollY);

				Log.d("TitleWeb", "transform touch in title " + (-mFakeScrollY));
				Log.d("TitleWeb", "transform touch in title r " + ev.getY());

				b = super.onTouchEvent(ev);
				ev.setLocation(ev.getX(), y);
			} else {
				b = super.onTouchEvent(ev);

			}
		}
		return b;
	}

	/**
	 * Clamps the offset to [-getTitleHeight(), 0].
	 */
	private void normalizeFakeScrollY() {
		mFakeScrollY = Math.min(mFakeScrollY, 0);
		mFakeScrollY = Math.max(mFakeScrollY, -getTitleHeight());
	}

	@Override
	public int getContentHeight() {
		// WORKAROUND problem of missing TitleBarHeight
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return super.getContentHeight() + getTitleHeight();
		} else {
			return super.getContentHeight();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void setEmbeddedTitleBarCompat(View titleBar) {
		// API 15, or a runtime class without a public setEmbeddedTitleBar(View), uses the
		// container path. Otherwise the method is invoked by reflection and a failure is only
		// logged. mTitleBarView is recorded either way, so heights always count the bar.
		if (needUseWorkAround()) {
			setEmbeddedTitleBarJellyBean(titleBar);
		} else {
			try {
				Method method = getClass().getMethod("setEmbeddedTitleBar", View.class);
				method.invoke(this, titleBar);
			} catch (Exception e) {
				Log.d(TAG, "Native setEmbeddedTitleBar not available. Starting workaround");
			}
		}
		mTitleBarView = titleBar;
	}

	/**
	 * Check if use workaround needed.
	 * 
	 * @return <code>true</code> if workaround needed.
	 */
	private boolean needUseWorkAround() {
		int sdk = Build.VERSION.SDK_INT;
		// check SDK 4.0.3. If no setEmbeddedTitleBar exist, there is a Exception.
		if (sdk == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return true;
		} else {
			try {
				Method method = getClass().getMethod("setEmbeddedTitleBar", View.class);
				if (method == null) {
					return true;
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return true;
			}
			// else => normal case, return false.
			return false;
		}
	}

	public View getEmbeddedTitleBarCompat() {
		return mTitleBarView;
	}

	/**
	 * FrameLayout that wraps the title bar; its overrides only delegate.
	 */
	private class TitleBarContainer extends FrameLayout {
		public TitleBarContainer(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * The WebViewClassic title-bar callback is ignored.
	 */
	@Override
	public void onSetEmbeddedTitleBar(View titleBar) {
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Once the bar is fully hidden no child is drawn, the title bar included.
		if (mFakeScrollY <= -getTitleHeight()) {
			return false;
		}
		canvas.save();
		if (child == mTitleBar) {
			// to fix position after pan
			mTitleBar.offsetLeftAndRight(getScrollX() - mTitleBar.getLeft());

			canvas.translate(0, getScrollY(true));
		}

		final boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);

	}

	/**
	 * The reflected hidden method is used only without a container wrapper; if it throws, the
	 * height is computed instead.
	 */
	protected float getVisibleTitleHeightCompat() {
		if (mTitleBar == null &&
				mNativeGetVisibleTitleHeightMethod != null) {
			try {
				return ((Integer) mNativeGetVisibleTitleHeightMethod.invoke(this)).intValue();
			} catch (final Exception e) {
			}
		}

		// Calculate the visible title bar height
		final float visibleTitleHeight = getTitleHeight() == -mFakeScrollY ? 0 :
				Math.max(getTitleHeight() - Math.max(0, getScrollY(true)), 0);
		return visibleTitleHeight;
	}

	public float getScrollY(boolean compatMode) {
		// On KitKat, while the bar is not fully hidden, the offset (0 or below) stands in for the
		// scroll.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && mFakeScrollY > -getTitleHeight()) {
			return mFakeScrollY;
		} else {
			return super.getScrollY();
		}
	}

	@Override
	protected void onDrawVerticalScrollBar(Canvas canvas, Drawable scrollBar, int l, int t, int r, int b) {

		int scrollOffset = this.getScrollY();
		// A negative scroll pushes the thumb's top down by that amount.
		if (scrollOffset < 0) {
			t -= scrollOffset;
		}
		scrollBar.setBounds(l, t, r, b);
		scrollBar.draw(canvas);

		// シークバーを書き直す
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isNeedDrawBody()) {
			canvas.drawColor(0xFFFFFFFF);
		} else {

			// API 16 to 18, or KitKat with the offset past the title height, draws the page
			// unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
					(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
							||
					(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT
							&& mFakeScrollY < -getTitleHeight()))) {
				super.onDraw(canvas);
			} else {
				canvas.save();
				if (mTitleBar != null) {
					final int y = (int) getScrollY(true);
					int currentScrollX = getScrollX();
					// Clips to the area below the shown part of the bar, then moves the page down
					// by getTitleBarOffs, with negative values taken as 0.
					mClipBounds.top = (int) (y + getVisibleTitleHeightCompat());
					mClipBounds.left = currentScrollX;
					mClipBounds.right = mClipBounds.left + getWidth();
					mClipBounds.bottom = mClipBounds.top + getHeight();
					canvas.clipRect(mClipBounds);

					mMatrix.set(canvas.getMatrix());
					final float titleBarOffs = getTitleBarOffs();
					final float offs = titleBarOffs < 0 ? 0 : titleBarOffs;

					mMatrix.postTranslate(0, offs);
					canvas.setMatrix(mMatrix);
				}

				super.onDraw(canvas);
				canvas.restore();

			}
		}
	}

	private float getTitleBarOffs() {

		// API 16 to 18 gives 0; KitKat gives title plus offset, e.g. 100 + (-40) = 60; any other
		// level gives the full title height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
				Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return 0;

		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			return getTitleHeight() + mFakeScrollY;
		}
		return getTitleHeight();
	}

	@Override
	public int getTitleHeight() {
		Log.d(TAG, "getTitleHeight");
		int thiz = 0;
		// Stays 0 until a title bar is set and laid out.
		if (mTitleBarView != null) {
			thiz += mTitleBarView.getHeight();
		}
		Log.d(TAG, "getTitleHeight return " + thiz);
		return thiz;
	}

	private void init() {
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();

		try {
			// On failure the field stays null, so getVisibleTitleHeightCompat always computes the
			// height.
			mNativeGetVisibleTitleHeightMethod = WebView.class.getDeclaredMethod("getVisibleTitleHeight");
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "Could not retrieve native hidden getVisibleTitleHeight method");
		}
	}

	private void setEmbeddedTitleBarJellyBean(View child) {

		// Setting the same child again does nothing; a new child replaces the old wrapper, and
		// null removes it and clears mTitleBar.
		if (mTitleBar != child) {
			if (mTitleBar != null) {
				removeView(mTitleBar);
			}

			if (child != null) {
				// wrap title bar to handle touch events

				AbsoluteLayout.LayoutParams alpW =
						new AbsoluteLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT, 0, 0);

				TitleBarContainer container = new TitleBarContainer(getContext());
				// The child goes into a container placed at (0, 0) at full width; mTitleBar holds
				// the container, not the child.
				container.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				addView(container, alpW);
				child = container;
			}
			mTitleBar = child;
		}
	}

	/**
	 * 子viewのサイズをつくるとき、autoでとるとwidth 0でとれてしまうことがあるので、htmlの
	 * widthで取得するようにする
	 */
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec,
			int parentHeightMeasureSpec) {
		// The UNSPECIFIED spec is passed as the height argument, so children are measured with no
		// height bound while the parent's width spec is kept.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		super.measureChild(child, parentWidthMeasureSpec, childWidthMeasureSpec);
	}

	/**
	 * viewのサイズをつくるとき、autoでとるとwidth 0でとれてしまうことがあるので、htmlの widthで取得するようにする
	 */
	@Override
	protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		super.measureChildren(widthMeasureSpec, childWidthMeasureSpec);
	}

	@Override
	public void scrollTo(int x, int y) {
		// From API 16 on, only the horizontal part of a scrollTo is applied; vertical scroll is
		// set to 0.
		super.scrollTo(x, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 0 : y);
	}

	@Override
	protected int computeVerticalScrollRange() {
		// Need to override the WebView implementation because
		// we are "fixing" the location of the embedded
		// title bar
		int range = 0;
		// The page range plus the title height; with the body hidden, only the title height.
		if (isNeedDrawBody()) {
			range = super.computeVerticalScrollRange();
		}
		if (mTitleBarView != null) {

			range += mTitleBarView.getHeight();
		}
		return range;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

	@Override
	protected int computeVerticalScrollExtent() {
		// Need to override the WebView implementation because
		// we are "fixing" the location of the embedded
		// title bar
		return getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		// On KitKat, while the bar shows the offset is -mFakeScrollY, e.g. 40. Once it is hidden,
		// the offset is the real scroll plus the title height, e.g. 250 + 100 = 350.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			if (mFakeScrollY == -getTitleHeight()) {
				return getScrollY() + getTitleHeight();
			} else {
				return (int) -mFakeScrollY;
			}
		} else {
			return getScrollY();
		}
	}

	private boolean isNeedDrawBody() {
		return mNeedDrawBody;
	}

	@Override
	public void setNeedDrawBody(boolean drawBody) {
		mNeedDrawBody = drawBody;
	}

	@Override
	public WebView getWebView() {
		return this;
	}

	/**
	 * Names the masked action for logs; any action other than DOWN, UP, CANCEL or MOVE gives an
	 * empty string.
	 */
	public static String getActionStr(MotionEvent event) {
		String actionStr = "";

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			actionStr = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionStr = "ACTION_UP  ";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionStr = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_MOVE:
			actionStr = "ACTION_MOVE";
			break;
		}

		return actionStr;
	}
}
