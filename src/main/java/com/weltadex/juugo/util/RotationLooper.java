/*
 * Rotates an ImageView with the rotate_anim animator wrapped in an AnimatorSet. start posts the
 * first run 500 ms later. At each end the listener checks repeating and, if it is set, posts the
 * next run delayMillis later. Both fields are read only when a run ends, so changes apply to the
 * next cycle, and clearing repeating stops the loop after the current run.
 */
package com.weltadex.juugo.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.ui.view.callback.AnimationEndListener;

public class RotationLooper {

	private boolean repeating;
	private int delayMillis;
	private AnimatorSet animatorSet;

	public RotationLooper(Context context, ImageView imageView) {

		Animator animator = AnimatorInflater.loadAnimator(context, R.animator.rotate_anim);
		animator.setTarget(imageView);

		animatorSet = new AnimatorSet();
		animatorSet.playSequentially(animator);

		animatorSet.addListener(new AnimationEndListener() {

			@Override
			public void onAnimationEnd(Animator animation) {
				if (repeating) {
					// new Handler() binds to the current thread's Looper, so the end callback and
					// start() must run on a thread that has one, normally the main thread.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						public void run() {
							animatorSet.start();
						}
					}, delayMillis);
				}
			};
		});
	}

	public void setDelayMillis(int delayMillis) {

		this.delayMillis = delayMillis;
	}

	public void setRepeating(boolean repeating) {

		this.repeating = repeating;
	}

	public void start() {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The first run is always delayed by 500 ms, whatever delayMillis holds.
				animatorSet.start();
			}
		}, 500);
	}
}
