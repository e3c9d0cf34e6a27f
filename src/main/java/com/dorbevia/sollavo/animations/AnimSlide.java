/*
 * Slides one view horizontally from one X translation to another over 500 ms. An
 * IAnimationCommunicator is told when the slide starts and, after the same delay, when it
 * finishes, under a name chosen by direction.
 */
package com.dorbevia.sollavo.animations;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dorbevia.sollavo.interfaces.IAnimationCommunicator;

public class AnimSlide {
	private IAnimationCommunicator _communicator;
	private View _view;
	
	public static final String AnimSideSlideInName = "sideSlideIn";
	public static final String AnimSideSlideOutName = "sideSlideOut";
	
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	
	public AnimSlide (IAnimationCommunicator delegate, View view){
		_communicator = delegate;
		_view = view;
	}
		
	/**
	 * Permite realizar una animación de deslizamiento horizontal.
	 * @param from Posición X inicial.
	 * @param destX Posición final.
	 */
	public void sideSlide (int from, int destX){
		
		String animationName = "";
		// Moving right is named sideSlideOut, and anything else, including equal positions, is
		// named sideSlideIn: 0 to 300 gives sideSlideOut and 300 to 0 gives sideSlideIn.
		if (from < destX){
			animationName = AnimSideSlideOutName;
		} else {
			animationName = AnimSideSlideInName;
		}
		
		// Jumps to the start offset first, so the slide always begins at from whatever the view's
		// current translation is.
		_view.setTranslationX(from);
		
		final long duration = 500;
		_communicator.onAnimationStart(animationName, duration);
		_view.animate()
			  .setDuration(duration)
			  .translationX(destX)
			  .setInterpolator(sDecelerator);
		
		onAnimationFinish(animationName, duration);
	}
	
	/**
	 * Posts the finish event after the slide's duration on a new Handler, which needs a Looper on
	 * the calling thread.
	 */
	private void onAnimationFinish(final String name, final long duration){
		// Se dispara un evento cuando se haya completado la animación
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	_communicator.onAnimationFinish(name, duration);
		    }
		}, duration);
	}
}
