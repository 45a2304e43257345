/*
 * Stand-in for the SlidingMenu library, which no registry serves: only the members that
 * BrowserActivity calls, written from those calls.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content in front of a menu view. Showing the menu slides the content aside,
 * leaving the behind offset of it in view; a touch on that part slides it back.
 */
public class SlidingMenu extends FrameLayout {

	/** attachToActivity slides the activity's content view. */
	public static final int SLIDING_CONTENT = 1;

	private View mContent;
	private View mMenu;
	private Drawable mShadow;
	private int mShadowWidth;
	private int mBehindOffset;
	private float mFadeDegree;
	private boolean mShowing = false;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Moves the activity's content view into this view and puts this view in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored here and the content view always moves. The SlidingMenu library
		// also accepts SLIDING_WINDOW to slide the whole window, and rejects other values.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		mContent = parent.getChildAt(0);
		parent.removeView(mContent);
		addView(mContent);
		parent.addView(this);
	}

	/** Inflates the menu view behind the content; it shows only while the content is aside. */
	public void setMenu(int layoutId) {
		mMenu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		mMenu.setVisibility(INVISIBLE);
		addView(mMenu, 0);
	}

	public void showSecondaryMenu(boolean animate) {
		mShowing = true;
		slideTo(getWidth() - mBehindOffset, animate);
	}

	private void slideTo(float x, boolean animate) {
		if (animate) {
			mContent.animate().translationX(x)
					.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							fade();
						}
					});
		} else {
			mContent.setTranslationX(x);
			fade();
		}
	}

	/** The menu fades by the fade degree as the content covers it. */
	private void fade() {
		float open = mContent.getTranslationX() / (getWidth() - mBehindOffset);
		mMenu.setVisibility(open > 0 ? VISIBLE : INVISIBLE);
		mMenu.setAlpha(1 - mFadeDegree * (1 - open));
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadow != null) {
			int edge = (int) mContent.getX();
			mShadow.setBounds(edge - mShadowWidth, mContent.getTop(), edge, mContent.getBottom());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mShowing && event.getX() >= mContent.getX()) {
			mShowing = false;
			slideTo(0, true);
			return true;
		}
		return false;
	}
}
