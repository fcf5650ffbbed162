/*
 * Builds property animations for counters, flying and flipping cards, and moves between two views.
 * Each move method reads both views' screen positions and adds half the size difference, so the
 * animated view ends centered on the target. Most methods start their set and return it, so
 * callers can add listeners or cancel. animateCounter only returns its animator, and the caller
 * must start it. The two static durations are public and mutable, so changing them affects every
 * animation built afterwards.
 */
package com.weltadex.juugo.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.ui.view.callback.AnimationEndListener;

public class ViewAnimations {

	/**
	 * Durations are in milliseconds. Both are 300, and all scale and move timings below are
	 * derived from them.
	 */
	public static int durationShort = 300;
	public static int durationLong = 300;

	/**
	 * The animator is returned unstarted. IntEvaluator yields whole numbers, so with prefix "x"
	 * from 0 to 50 the text steps through x0 … x50 over 1000 ms.
	 */
	public static ValueAnimator animateCounter(final TextView view, int currentValue, int targetValue, final String prefix,
			boolean roundedAmount) {
		// Alpha is forced to 1 so that a counter left faded is visible while it counts.
		view.setAlpha(1f);

		IntEvaluator evaluator = new IntEvaluator();
		ValueAnimator valueAnimator = ValueAnimator.ofObject(evaluator, currentValue, targetValue);
		valueAnimator.setDuration(1000);

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setText(prefix + animation.getAnimatedValue());
			}
		});

		return valueAnimator;
	}

	@SuppressLint("NewApi")
	public static AnimatorSet animateCardFlight(final ImageView card, final View fromView, final View toView, final int frontResource) {
		final Context context = card.getContext();

		int[] vTarget = new int[2];
		int[] vOrigin = new int[2];

		fromView.getLocationOnScreen(vOrigin);
		toView.getLocationOnScreen(vTarget);

		// For example, fromView at (100,200) with width 80 and toView at (300,50) with width 120
		// give dx = 200, then 200 - 40 + 60 = 220. The half-widths use integer division, so odd
		// sizes lose half a pixel.
		int differenceX = vTarget[0] - vOrigin[0];
		int differenceY = vTarget[1] - vOrigin[1];

		// Add center difference to adjust the position of the image
		differenceX += -(fromView.getWidth() / 2) + (toView.getWidth() / 2);
		differenceY += -(fromView.getHeight() / 2) + (toView.getHeight() / 2);

		card.setVisibility(View.VISIBLE);
		// The card starts showing its back. The front is swapped in by the listener at the end of
		// the first flip half.
		card.setImageResource(R.drawable.s_back);

		// With durationLong at 300 this gives 75 ms for each grow and each shrink step.
		int slowerDurationLong = durationLong / 4;

		// The translation runs from 0, so the card moves relative to its laid-out position and any
		// earlier translation is dropped.
		ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(card, "translationX", 0, differenceX);
		translationXAnim.setDuration(durationLong);

		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(card, "translationY", 0, differenceY);
		translationYAnim.setDuration(durationLong);

		Animator flipAnimHalf = AnimatorInflater.loadAnimator(context, R.animator.mi_card_flip_left_in);
		flipAnimHalf.setTarget(card);

		Animator flipAnimOtherHalf = AnimatorInflater.loadAnimator(context, R.animator.mi_2_card_flip_left_in);
		flipAnimOtherHalf.setTarget(card);

		// The final scale is the ratio of the target's size to the origin's. A 60-wide fromView
		// and a 90-wide toView end at scaleX 1.5.
		float differenceWidth = ((float) toView.getWidth()) / fromView.getWidth();
		float differenceHeight = ((float) toView.getHeight()) / fromView.getHeight();

		ObjectAnimator enlargeXAnim = ObjectAnimator.ofFloat(card, "scaleX", 1.2f);
		enlargeXAnim.setDuration(slowerDurationLong);

		ObjectAnimator enlargeYAnim = ObjectAnimator.ofFloat(card, "scaleY", 1.2f);
		enlargeYAnim.setDuration(slowerDurationLong);

		ObjectAnimator shrinkXAnim = ObjectAnimator.ofFloat(card, "scaleX", differenceWidth);
		shrinkXAnim.setDuration(slowerDurationLong);

		ObjectAnimator shrinkYAnim = ObjectAnimator.ofFloat(card, "scaleY", differenceHeight);
		shrinkYAnim.setDuration(slowerDurationLong);

		// MOVING
		AnimatorSet setMoving = new AnimatorSet();
		setMoving.playTogether(translationXAnim, translationYAnim);

		// FLIPPING
		AnimatorSet flipForward = new AnimatorSet();
		flipForward.playTogether(enlargeYAnim, enlargeXAnim);

		AnimatorSet flipBackwards = new AnimatorSet();
		flipBackwards.playTogether(shrinkXAnim, shrinkYAnim);

		AnimatorSet flipAll = new AnimatorSet();
		// In order: grow to 1.2 (75 ms), both flip halves (timed by their XML), then shrink to the
		// target ratio (75 ms), all alongside the 300 ms move.
		flipAll.playSequentially(flipForward, flipAnimHalf, flipAnimOtherHalf, flipBackwards);

		// ALL

		final AnimatorSet finalSet = new AnimatorSet();
		finalSet.playTogether(setMoving, flipAll);
		finalSet.start();

		// Show the front of the card once the first half of the flip is done
		flipAnimHalf.addListener(new AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animator animation) {
				card.setImageResource(frontResource);
			}
		});

		return finalSet;
	}

	@SuppressLint("NewApi")
	public static AnimatorSet animateMoveToView(final View view, View fromView, View toView) {

		// Enlarge and shrink each take 150 ms and run one after the other, so the pulse spans the
		// same 300 ms as the move.
		int smallerDuration = durationLong / 2;

		view.setVisibility(View.VISIBLE);

		int[] vTarget = new int[2];
		int[] vOrigin = new int[2];

		fromView.getLocationOnScreen(vOrigin);
		toView.getLocationOnScreen(vTarget);

		int differenceX = vTarget[0] - vOrigin[0];
		int differenceY = vTarget[1] - vOrigin[1];

		// Add center difference to adjust the position of the image
		differenceX += -(fromView.getWidth() / 2) + (toView.getWidth() / 2);
		differenceY += -(fromView.getHeight() / 2) + (toView.getHeight() / 2);

		ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view, "translationX", 0, differenceX);
		translationXAnim.setDuration(durationLong);

		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", 0, differenceY);
		translationYAnim.setDuration(durationLong);

		AnimatorSet setMoving = new AnimatorSet();
		setMoving.playTogether(translationXAnim, translationYAnim);

		AnimatorSet setScaling = buildScalePulse(view, fromView, toView, smallerDuration);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(setMoving, setScaling);
		animSet.start();

		return animSet;
	}

	public static AnimatorSet animateTranslateY(final View view, float change) {

		// The target is relative to the current translation, so repeated calls add up. setDuration
		// on the set overrides its three children, and the scale reset to 1 undoes earlier pulses.
		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY() + change);

		ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1f);
		ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1f);

		// MOVING
		AnimatorSet setMoving = new AnimatorSet();
		setMoving.playTogether(translationYAnim, scaleXAnim, scaleYAnim);
		setMoving.setDuration(300);
		setMoving.start();

		return setMoving;
	}

	@SuppressLint("NewApi")
	public static AnimatorSet animateMoveAndGrow(final View view, View fromView, View toView) {
		// durationShort / 2 gives 150 ms for each half of the scale pulse.
		int smallerDuration = durationShort / 2;

		view.setVisibility(View.VISIBLE);

		AnimatorSet setMoving = buildMoveAnimation(view, fromView, toView);

		AnimatorSet setScaling = buildScalePulse(view, fromView, toView, smallerDuration);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(setMoving, setScaling);
		animSet.start();

		return animSet;
	}

	public static AnimatorSet animateMoveAndFade(final View view, View fromView, View toView, float endAlpha) {
		int smallerDuration = durationShort / 2;

		view.setVisibility(View.VISIBLE);

		AnimatorSet setMoving = buildMoveAnimation(view, fromView, toView);

		AnimatorSet setScaling = buildScalePulse(view, fromView, toView, smallerDuration);

		// The fade runs from full opacity to endAlpha over the full 300 ms, alongside the move and
		// the pulse.
		ObjectAnimator fadingAnim = ObjectAnimator.ofFloat(view, "alpha", 1, endAlpha);
		fadingAnim.setDuration(durationShort);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(setMoving, setScaling, fadingAnim);
		animSet.start();

		return animSet;
	}

	/**
	 * Only end values are given, so the view animates from wherever it is now. The offset is added
	 * to the current translation, so a view already shifted keeps moving from there. The
	 * interpolator set on the AnimatorSet is applied to both children.
	 */
	private static AnimatorSet buildMoveAnimation(final View view, View fromView, View toView) {
		int[] vTarget = new int[2];
		int[] vOrigin = new int[2];

		fromView.getLocationOnScreen(vOrigin);
		toView.getLocationOnScreen(vTarget);

		int differenceX = vTarget[0] - vOrigin[0];
		int differenceY = vTarget[1] - vOrigin[1];

		// Add center difference to adjust the position of the image
		differenceX += -(fromView.getWidth() / 2) + (toView.getWidth() / 2);
		differenceY += -(fromView.getHeight() / 2) + (toView.getHeight() / 2);

		// For example, an offset of 220 with a current translationX of 30 ends at 250.
		ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(view, "translationX", differenceX + view.getTranslationX());
		translationXAnim.setDuration(durationShort);

		ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(view, "translationY", differenceY + view.getTranslationY());
		translationYAnim.setDuration(durationShort);

		AnimatorSet setMoving = new AnimatorSet();
		setMoving.setInterpolator(new AccelerateInterpolator());
		setMoving.playTogether(translationXAnim, translationYAnim);

		return setMoving;
	}

	/**
	 * The ratios use the animated view's own size, not fromView's. A 100-wide view and a 50-wide
	 * toView give 0.5, so scaleX rises to 0.7 and then settles at 0.5, each step lasting
	 * smallerDuration.
	 */
	private static AnimatorSet buildScalePulse(final View view, View fromView, View toView, int smallerDuration) {
		float differenceWidth = ((float) toView.getWidth()) / view.getWidth();
		float differenceHeight = ((float) toView.getHeight()) / view.getHeight();

		ObjectAnimator enlargeXAnim = ObjectAnimator.ofFloat(view, "scaleX", differenceWidth + 0.2f);
		enlargeXAnim.setDuration(smallerDuration);

		ObjectAnimator enlargeYAnim = ObjectAnimator.ofFloat(view, "scaleY", differenceHeight + 0.2f);
		enlargeYAnim.setDuration(smallerDuration);

		ObjectAnimator shrinkXAnim = ObjectAnimator.ofFloat(view, "scaleX", differenceWidth);
		shrinkXAnim.setDuration(smallerDuration);

		ObjectAnimator shrinkYAnim = ObjectAnimator.ofFloat(view, "scaleY", differenceHeight);
		shrinkYAnim.setDuration(smallerDuration);

		// ENLARGING
		AnimatorSet setEnlarging = new AnimatorSet();
		setEnlarging.playTogether(enlargeYAnim, enlargeXAnim);

		AnimatorSet setShrinking = new AnimatorSet();
		setShrinking.playTogether(shrinkXAnim, shrinkYAnim);

		AnimatorSet setScaling = new AnimatorSet();
		setScaling.playSequentially(setEnlarging, setShrinking);

		return setScaling;
	}
}
