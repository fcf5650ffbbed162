/*
 * Shows an inflated layout in a PopupWindow placed next to an anchor view, with an arrow image
 * pointing at the anchor. The constructor inflates the layout and finds both arrows and an
 * optional close view; callers then set the anchor, the side and the flags before show(). Each
 * show() reapplies the window settings, measures the content, picks a horizontal spot kept on
 * screen and moves the visible arrow over the anchor's center. With autoDismiss on, a counter of
 * pending timers lets only the latest show() close the popup.
 */
package com.weltadex.juugo.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.weltadex.juugo.R;

public abstract class AnchorPopup {

	/**
	 * Pending auto-dismiss timers; the popup closes only when the last one fires.
	 */
	private int dismissCount;
	protected boolean animate = true;
	protected View anchorView, contentView;
	protected ImageView arrowUp, arrowDown;
	protected Context context;
	protected boolean focusable;
	protected boolean showBelow;
	protected boolean autoDismiss;
	protected Drawable background;
	protected WindowManager windowManager;
	protected PopupWindow popupWindow;

	public AnchorPopup(Context context, int layout) {
		this.dismissCount = 0;
		this.context = context;
		this.popupWindow = new PopupWindow(context);
		this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		setContentView(LayoutInflater.from(context).inflate(layout, null));
		
		this.arrowUp = contentView.findViewById(R.id.arrow_up);
		this.arrowDown = contentView.findViewById(R.id.arrow_down);
		
		// A layout without a close view makes findViewById return null, and the exception that
		// follows is swallowed so such layouts still load.
		try {
			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} catch (Exception e) { }
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		this.popupWindow.setContentView(contentView);
	}
	
	public View findViewById(int resource) {
		return getContentView().findViewById(resource);
	}

	/**
	 * Runs on each show, so background and focusable changes take effect at the next show.
	 */
	protected void prepareWindow() {
		if (contentView == null)
			throw new IllegalStateException("view undefined");
		if (background == null)
			this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		else
			this.popupWindow.setBackgroundDrawable(background);
		this.popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// Having popup in focus enables closing on back button click
		if (focusable) {
			this.popupWindow.setTouchable(true);
			this.popupWindow.setFocusable(true);
			this.popupWindow.setOutsideTouchable(true);
		}
		this.popupWindow.setContentView(contentView);
	}

	public void show() {
		showAt(anchorView);
		if (autoDismiss) {
			// Example: show() at 0 s and at 3 s makes the count 2; the timer at 5 s lowers it to 1
			// and does nothing, and the one at 8 s dismisses.
			dismissCount++;
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					dismissCount--;
					if (dismissCount == 0)
						dismiss();
				}
			}, 5000);			
		}
	}

	@SuppressLint("NewApi")
	protected void showAt(View anchor) {
		prepareWindow();
		
		// get anchor position and bounds
		int[] rawLocation = new int[2];
		anchor.getLocationOnScreen(rawLocation);
		Rect anchorRect = new Rect(rawLocation[0], rawLocation[1],
				rawLocation[0] + anchor.getWidth(), rawLocation[1] + anchor.getHeight());

		// get content width and height
		contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		int rootHeight = contentView.getMeasuredHeight();
		int rootWidth = contentView.getMeasuredWidth();
		
		// place view by configuring bounds
		int anchorYPos = showBelow ? anchorRect.bottom : anchorRect.top - rootHeight;
		(showBelow ? arrowDown : arrowUp).setVisibility(View.INVISIBLE);
		ImageView arrowUsed = showBelow ? arrowUp : arrowDown;
		arrowUsed.setVisibility(View.VISIBLE);
		int arrowWidth = arrowUsed.getMeasuredWidth();
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)arrowUsed.getLayoutParams();
		
		int anchorCenter = anchorRect.centerX();
		int rawContentLeft;
		
		int screenWidth, screenHeight;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else { 
            Display d = windowManager.getDefaultDisplay(); 
            screenWidth = d.getWidth(); 
            screenHeight = d.getHeight(); 
        }

		// Example with a 1080 px screen and a 400 px popup: anchor left 900 overflows, so left is
		// 680; anchor left 100 would cross 0 if centered, so left is 100; an anchor from 500 to
		// 580 is centered at left 340.
		if (anchorRect.left + rootWidth > screenWidth)
			rawContentLeft = screenWidth - rootWidth;
		else if (anchorRect.left - rootWidth/2 < 0)
			rawContentLeft = anchorRect.left;
		else
			rawContentLeft = anchorRect.centerX() - rootWidth/2;
		
		// Puts the arrow under the anchor's center relative to the popup's left edge; center 540,
		// left 340 and a 20 px arrow give a margin of 190.
		params.leftMargin = anchorCenter - rawContentLeft - arrowWidth / 2;
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, rawContentLeft, anchorYPos);
		//Animation
		if (animate)
			contentView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.float_anim));
	}

	public void dismiss() {
		this.popupWindow.dismiss();
	}

	// ============== SETTERS ============//
	public void setAutoDismiss(boolean autoDismiss) {
		// A later setFocusable(true) still overrides this.
		this.autoDismiss = autoDismiss;
		if (autoDismiss)
			setFocusable(false);
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public void setAnchorView(View anchorView) {
		this.anchorView = anchorView;
	}
	
	public View getContentView() {
		return contentView;
	}

	public void setShowBelow(boolean showBelow) {
		this.showBelow = showBelow;
	}
	
	/**
	 * Reads showBelow at call time, so call setShowBelow first for the fade to match the side.
	 */
	public void applyAnimationStyle(boolean enabled) {
		if (!enabled)
			popupWindow.setAnimationStyle(0);
		else {
			if (showBelow)
				popupWindow.setAnimationStyle(R.style.window_animation_fade_top_bottom);
			else
				popupWindow.setAnimationStyle(R.style.window_animation_fade_bottom_top);
		}		
	}
}
