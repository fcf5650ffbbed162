/*
 * Subclasses implement only onAnimationEnd, the one AnimatorListener method left abstract; start,
 * cancel and repeat are ignored.
 */
package com.weltadex.juugo.ui.view.callback;

import android.animation.Animator;

/**
 * An animator listener that only hears the end; the other callbacks do nothing.
 */
public abstract class AnimationEndListener implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
