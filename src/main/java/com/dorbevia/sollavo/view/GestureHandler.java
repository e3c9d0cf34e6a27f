/*
 * Turns raw gestures into four directions and forwards them to a SimpleGestureCommunicator.
 * GestureDetector calls onScroll and onFling, which compare the x and y movement and report the
 * larger axis; onFling also requires a minimum distance and velocity. onDown returns true so that
 * a view returning the detector's result for the down event keeps getting the rest of the gesture.
 * Events reach the listener through the detector built in the constructor, fed by onTouchEvent, or
 * through any other GestureDetector built on this listener, as SliderLayout does.
 */
package com.dorbevia.sollavo.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler extends GestureDetector.SimpleOnGestureListener{

	public interface SimpleGestureCommunicator
	{
		public void onSwipe(Direction direction);
		public void onScroll(Direction direction, float distanceX, float distanceY);
		public void onDoubleTap();
	}
	
	public static enum Direction {LEFT, RIGHT, UP, DOWN}
	
	/**
	 * Distance in pixels; because onFling truncates to int, a fling must move at least one whole
	 * pixel on some axis.
	 */
	private final int _swipe_Min_Distance = 1;
	
	/**
	 * Velocity threshold; GestureDetector reports fling velocity in pixels per second.
	 */
	private final int _swipe_Min_Velocity = 100;
	
	private GestureDetector _gestureDetector;
	
	private SimpleGestureCommunicator _communicator;
	
	private Context _context;
	
	public GestureHandler(Context context,SimpleGestureCommunicator communicator) {
		
		_context = context;
		
		_communicator = communicator; 
		
		_gestureDetector = new GestureDetector(_context, this); 
	}
	
	public void onTouchEvent(MotionEvent event)
	{
		_gestureDetector.onTouchEvent(event);
	}
	
    public boolean onSingleTapUp(MotionEvent ev) {
    	
        return true;
    }

    public void onShowPress(MotionEvent ev) {
    	
         
    }

	public void onLongPress(MotionEvent ev) {
		
	}

	/**
	 * GestureDetector reports distance as previous minus current position, so distanceX > 0 means
	 * the finger moved left, and distanceY > 0 that it moved up. When |distanceX| equals
	 * |distanceY| the vertical branch is taken.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		Direction horizontalDirection = null;
		
		Direction verticalDirection = null;
			
		if (Math.abs(distanceX) > Math.abs(distanceY)){
			
			if (distanceX > 0)
				horizontalDirection = Direction.LEFT;
			else if (distanceX <0)
				horizontalDirection = Direction.RIGHT;
			
			// This branch runs only when |distanceX| is strictly larger, so distanceX is nonzero
			// and the direction is never null here.
			_communicator.onScroll(horizontalDirection, distanceX, distanceY);	
			
		}
		else{
			
			if (distanceY > 0)
				verticalDirection = Direction.UP;
			else if (distanceY < 0)
				verticalDirection = Direction.DOWN;
			
			// no movement at all: nothing to report
			if (verticalDirection != null)
				_communicator.onScroll(verticalDirection, distanceX, distanceY);	
		}
		
		// Returning true tells the detector the scroll was consumed, even when nothing was
		// reported.
		return true;
	}

	/**
	 * On ACTION_DOWN GestureDetector.onTouchEvent returns this value; SliderLayout passes it on
	 * from its own onTouchEvent, so true keeps the rest of the gesture coming.
	 */
	public boolean onDown(MotionEvent ev) {
		return true;
	}
	
	@Override 
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
        
		boolean result = false;
		
		// Casting to int truncates, so sub-pixel movement on an axis counts as 0.
		int distanceX = (int) Math.abs(e1.getX() - e2.getX());
		
		int distanceY = (int) Math.abs(e1.getY() - e2.getY());
		
		if (distanceX >= _swipe_Min_Distance || distanceY >= _swipe_Min_Distance){
			
			float absVelocityX = Math.abs( velocityX);
			
			float absVelocityY = Math.abs( velocityY);
			
			// Example: x goes 300 to 120 with velocityX -900 and velocityY 200, so distanceX is
			// 180, 900 beats both 100 and 200, and since 300 > 120 LEFT is reported. If both
			// velocities are equal, neither branch runs and the fling returns false.
			if(absVelocityX > _swipe_Min_Velocity && absVelocityX > absVelocityY )
			{
				// swipe horizontal?
				if( e1.getX() > e2.getX())
				{
					// left swipe
					_communicator.onSwipe(Direction.LEFT);
				}
				else
				{
					_communicator.onSwipe(Direction.RIGHT);	
				}
				
				result = true;
			}
			else if(absVelocityY > _swipe_Min_Velocity && absVelocityY > absVelocityX )
			{
				// swipe vertical?
				if( e1.getY() > e2.getY())
				{
					result = true;
					_communicator.onSwipe(Direction.UP);
				}
				else
				{
					result = true;
					_communicator.onSwipe(Direction.DOWN);	
				}
				
				result = true;
			}
		}
	    
	    return result; 
    }
}
