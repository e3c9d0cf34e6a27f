/*
 * Plays a 500 ms pop-in or pop-out on one view by scaling it vertically about its top-left corner
 * while moving it between an offset point and its laid-out place. An IAnimationCommunicator is
 * told when each one starts and, after the same delay, when it finishes. Both events carry the
 * name popIn or popOut.
 */
package com.dorbevia.sollavo.animations;

import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dorbevia.sollavo.interfaces.IAnimationCommunicator;

public class AnimPop {
	
	public static String AnimPopInName = "popIn";
	public static String AnimPopOutName = "popOut";
	
	private IAnimationCommunicator _communicator;
	private View _view;
	
	private static final TimeInterpolator sDecelerator = new DecelerateInterpolator();
	
	public AnimPop (IAnimationCommunicator delegate, View view){
		_communicator = delegate;
		_view = view;
	}
		
	public void popIn(int centerX, int centerY){
		
		// With the pivot at the top-left, the view grows from or shrinks to that corner while the
		// translation moves it.
		_view.setPivotX(0);
		_view.setPivotY(0);
		
		// Only the Y scale changes; X stays at 1 in both directions.
		_view.setScaleX(1f);
		_view.setScaleY(0f);
		
		// Starts offset by the given point and ends at its layout position: centerX 100 and
		// centerY 200 start it 100 px right and 200 px down.
		_view.setTranslationX(centerX);
		_view.setTranslationY(centerY);
		
		final long duration = 500;
		_communicator.onAnimationStart(AnimPopInName, duration);
		_view.animate()
			  .setDuration(duration)
			  .scaleX(1)
			  .scaleY(1)
			  .translationX(0)
			  .translationY(0)
			  .setInterpolator(sDecelerator);
		
		// The finish event is timed by the same delay, not by the animator's own end callback.
		onAnimationFinish(AnimPopInName, duration);
	}
	
	public void popOut(int centerX, int centerY){
		
		_view.setPivotX(0);
		_view.setPivotY(0);
		
		_view.setScaleX(1f);
		_view.setScaleY(1f);
		
		_view.setTranslationX(0);
		_view.setTranslationY(0);
		
		final long duration = 500;
		_communicator.onAnimationStart(AnimPopOutName, duration);
		_view.animate()
			  .setDuration(duration)
			  .scaleX(1)
			  .scaleY(0)
			  .translationX(centerX)
			  .translationY(centerY)
			  .setInterpolator(sDecelerator);
		
		onAnimationFinish(AnimPopOutName, duration);
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so popIn and popOut must run on a thread
	 * that has one, such as the UI thread.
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
