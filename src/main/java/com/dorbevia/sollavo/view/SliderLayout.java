/*
 * A horizontal slider holding a menu (child 0) and a content view (child 1); the content is drawn
 * shifted right by currentContentOffset to uncover the menu. toggleMenu starts a Scroller between
 * the offset and its target and posts AnimationRunnable every 16 ms; each frame moves the content
 * by the change in offset and reposts until the Scroller ends, then onMenuTransitionComplete
 * settles menuCurrentState. Touches go through a GestureDetector whose GestureHandler calls back
 * into onSwipe and onScroll. setCommunicator must be called before the view is attached for
 * onLayoutReady to fire.
 */
package com.dorbevia.sollavo.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.dorbevia.sollavo.interfaces.ILayoutCommunicator;

public class SliderLayout extends LinearLayout implements GestureHandler.SimpleGestureCommunicator {
	
	private View _menu;
	
	private View _content;
	
	private ILayoutCommunicator _communicator;
	
	protected int currentContentOffset = 0;
	
	protected static final int menuMargin = 0;
	
	private static final int contentAnimationDuration = 1000;

    private static final int contentAnimationPollingInterval = 16;

    public enum MenuState { CLOSED, OPEN, CLOSING, OPENING };

    /**
     * Starts as OPEN, which matches the initial offset of 0 that toggleMenu's OPEN branch scrolls
     * back to.
     */
    protected MenuState menuCurrentState = MenuState.OPEN;

    /**
     * Field initializers run after the super constructor, so getContext() already returns the
     * context here.
     */
    protected Scroller contentAnimationScroller = new Scroller(getContext(), new SmoothInterpolator());

    protected Runnable contentAnimationRunnable = new AnimationRunnable();

    protected Handler contentAnimationHandler = new Handler();
    
    private GestureDetector _gestureDetector;
    
    private GestureHandler _gestureHandler;
    
    private Context _context;
    
	public SliderLayout(Context context) {
		
		super(context);
		
		_context = context;

	}

	public SliderLayout(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		_context = context;

	}

	public void setCommunicator(ILayoutCommunicator communicator) {
		
		this._communicator = communicator;
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		// Requires at least two children: with fewer, getChildAt returns null and the next line
		// throws NullPointerException.
		this._menu = getChildAt(0);
		
		this._content = getChildAt(1);
		
		this._content.setVisibility(View.INVISIBLE);
		
		_gestureHandler = new GestureHandler(_context,this);
	    
	    _gestureDetector = new GestureDetector(_context, _gestureHandler);
	    
	    WindowManager windowManger = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
   	 
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	      
	    windowManger.getDefaultDisplay().getMetrics(displayMetrics);
	      
	    if (_communicator != null)
            _communicator.onLayoutReady();

		
	}
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	
    	 // Layout params are rewritten only when the size changes, so the menu and content track
    	 // the layout's current size.
    	 if (changed)
    		 calculateChildDimensions();
         
         this._menu.layout(0, 0, right - left + menuMargin, bottom - top);
         
         // Example: width 1080 and offset 400 place the content at 400..1480, keeping it shifted
         // by the current offset on every layout pass.
         this._content.layout(currentContentOffset, 0,
                 right - left + currentContentOffset, bottom - top);
    }

	@Override
	 public boolean onTouchEvent(MotionEvent event) {

        return _gestureDetector.onTouchEvent(event);
    }
	
	public float getXFraction() {
		
	    // Reports X as a fraction of the width, e.g. X 540 over width 1080 gives 0.5; a zero width
	    // gives 0 instead of dividing by zero.
	    return getX() == 0 || getWidth() == 0 ? 0 : getX() / getWidth();
	    
	}

	public void setXFraction(float xFraction) {
		
	    final int width = getWidth();
	    
	    // Inverse of getXFraction; before the view has a width it is moved to -9999, far
	    // off-screen.
	    setX((width > 0) ? (xFraction * width) : -9999);
	    
	}
    
    @Override
	public void onSwipe(GestureHandler.Direction direction) {
		
		switch (direction)
		{
			case LEFT:
				
				break;
			case RIGHT:
				
				break;
			case UP:
				
				break;
			case DOWN:
				
				break;
		}
		
	}

	@Override
	public void onScroll(GestureHandler.Direction direction, float distanceX, float distanceY) {
		
		switch (direction)
		{
			case LEFT:
				
				break;
			case RIGHT:
				
				break;
			case UP:
				
				break;
			case DOWN:
				
				break;
		}
		
	}
	
	@Override
	public void onDoubleTap() {
		
		
	}

	private void UpdateMenu(float distanceX, float distanceY) {
		
		final int visibility = this._menu.getVisibility();
		        
		if (visibility != View.VISIBLE)
		{  
	    	this._menu.setVisibility(View.VISIBLE); 
	    			
	    	this.invalidate(); 
			
	    	this.requestLayout(); 
	    	
	    	this.refreshDrawableState();
	    }
		
	}
	
	private void UpdateContent(float distanceX, float distanceY) {
		
		
		int left = this._content.getLeft();
		int top = this._content.getTop();
		int right = this._content.getRight();
		int bottom = this._content.getBottom();
		
		// Compound assignment narrows the float back to int, so the shift truncates toward zero; a
		// positive distanceX (finger moving left) moves the content left, e.g. left 100 and
		// distanceX 30.7 give 69.
		left -= distanceX;
		// Stored so the next onLayout keeps the content where the drag left it.
		currentContentOffset = left;
		top -= distanceY;
		
		this._content.layout(left, top, right, bottom);
		
		this._content.setVisibility(View.VISIBLE); 
		
		this.invalidate(); 
		
	    this.requestLayout(); 
	    	
	    this.refreshDrawableState();
	 }

	public void toggleMenu(int startX, int startY) {
		switch (menuCurrentState) {
		case CLOSED:
			this.menuCurrentState = MenuState.OPENING;
			this._menu.setVisibility(VISIBLE);  
			// Animates the offset from startX to the menu width, the layout-params width set by
			// calculateChildDimensions; e.g. startX 0 and menu width 1080 scroll 0 to 1080 over
			// 1000 ms.
			contentAnimationScroller.startScroll(startX, startY, this.getMenuWidth() - startX, 0, SliderLayout.contentAnimationDuration);
			break;
		case OPEN:
			this.menuCurrentState = MenuState.CLOSING;
			this._content.setVisibility(VISIBLE);  
			// Scrolls from the current offset back to 0, e.g. 1080 with a delta of -1080.
			contentAnimationScroller.startScroll(this.currentContentOffset, 0, -this.currentContentOffset, 0, SliderLayout.contentAnimationDuration);
			break;
		default:
			// In OPENING or CLOSING a toggle is ignored, so a running animation is never restarted
			// halfway.
			return;
		}

		// The first frame runs after 16 ms; later frames are reposted by adjustContentPosition.
		contentAnimationHandler.postDelayed(contentAnimationRunnable, contentAnimationPollingInterval);
		this.invalidate(); 
    	this.requestLayout(); 
    	this.refreshDrawableState();
	}
	
	public void toggleMenu() {
		this.toggleMenu(0,0);
	}

	public boolean isOpen() {
		return menuCurrentState == MenuState.OPEN;
	}

	public boolean isOpenning() {

	  // Counts an animation toward open as open, unlike isOpen.
	  return	menuCurrentState == MenuState.OPENING || menuCurrentState == MenuState.OPEN ;
	}
	
	private int getMenuWidth() {
		return _menu.getLayoutParams().width;
	}

	private void calculateChildDimensions() {
		_content.getLayoutParams().height = getHeight();
		_content.getLayoutParams().width = getWidth();

		_menu.getLayoutParams().width = getWidth() + menuMargin;
		_menu.getLayoutParams().height = getHeight();
	}
	
	protected class AnimationRunnable implements Runnable {
        public void run() {
            adjustContentPosition(contentAnimationScroller.computeScrollOffset());
        }
    }
	
	protected class SmoothInterpolator implements Interpolator {
        public float getInterpolation(float t) {
            // Ease-out curve through (0,0) and (1,1); at t = 0.5 it gives 1 - 0.03125 = 0.96875,
            // so most of the travel happens early.
            return (float)Math.pow(t-1, 5) + 1;
        }
    }
	
	private void adjustContentPosition(boolean isAnimationOngoing) {
		int scrollerOffset = contentAnimationScroller.getCurrX();
		// Moves by the difference, not to an absolute position: an offset of 300 and a scroller X
		// of 450 shift the content 150 px right.
		_content.offsetLeftAndRight(scrollerOffset - currentContentOffset);
		currentContentOffset = scrollerOffset;
		invalidate();
    	this.requestLayout(); 
    	this.refreshDrawableState();

        // computeScrollOffset returns false only once the Scroller has finished, so the last frame
        // applies its final position before the state is settled.
        if (isAnimationOngoing)
            contentAnimationHandler.postDelayed(contentAnimationRunnable, contentAnimationPollingInterval);
        else
            onMenuTransitionComplete();
	}
	
	private void onMenuTransitionComplete() {

        switch(menuCurrentState)
        {
            case CLOSING:
                menuCurrentState = MenuState.CLOSED;
                // The menu is hidden only when closing ends, so it stays visible for the whole
                // slide.
                _menu.setVisibility(INVISIBLE);
                break;

            case OPENING:
                menuCurrentState = MenuState.OPEN;
                break;

            default:
            break;
          }
    }
}
