package os.tools.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import os.tools.utils.Misc;

public class InfiniteViewPager extends ViewPager {
	private static final int SLOW_DPI=300;  
	private static final int FLY_DIF=60;
	private InfiniteViewPager$GestureListener gesture;
	VelocityTracker mVelocityTracker=null;
	boolean slowScrollProduced=false;
	private int prevAbsVelocityXDPI=0;
	/** The last edge page (first or last) selected; paging past it wraps round. */
	int pageSel=-1;

	public InfiniteViewPager(Context context) {
		super(context);
		init();
	}
	
	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		gesture = new InfiniteViewPager$GestureListener(this);
	}
	
	/** True for the first and the last page. */
	public boolean isFirstLast(int pos){
		return pos==0 || pos==getAdapter().getCount()-1;
	}

	/** The adapter position of a pager position. */
	public int getRealPos(int pos){
		int count=getAdapter().getCount();
		return ((pos%count)+count)%count;
	}

	public SMFragment getCurrentSMFragment(){
		// The cast assumes every page the adapter returns is an SMFragment.
		return (SMFragment)getAdapter().instantiateItem(this, getCurrentItem()) ;
	}

	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent ev) {  
		    // Every touch is taken by the pager so onTouchEvent can split it between paging and
		    // the current fragment.
		    return true;
	 }
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		SMFragment fragment=getCurrentSMFragment();
		boolean newVelocity=false;
		// A null tracker marks the start of a new gesture, so the per-gesture flags are reset
		// here.
		if (mVelocityTracker == null) {
			// Retrieve a new VelocityTracker object to watch the velocity of a motion.
			mVelocityTracker = VelocityTracker.obtain();            
			slowScrollProduced=false;
			fragment.setSlowScrollProduced(false);
            prevAbsVelocityXDPI=0;
            newVelocity=true;
		}
		mVelocityTracker.addMovement(ev);

        // When you want to determine the velocity, call computeCurrentVelocity().
		mVelocityTracker.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
		final float velocityX = mVelocityTracker.getXVelocity();
		int velocityXDPI=Misc.getPixelToDip(getContext(), (int)Math.abs(velocityX));
		// A gesture that is slowing and drops under 300 dip/s counts as a slow scroll, at most
		// once per gesture. The first sample is skipped because it has no previous speed. The
		// paging listener is then cancelled and the fragment gets the touches.
		if (!slowScrollProduced && !newVelocity && prevAbsVelocityXDPI>velocityXDPI && velocityXDPI<SLOW_DPI) {
			MotionEvent cancelEvent = MotionEvent.obtain(ev);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			gesture.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
			slowScrollProduced=true;
			fragment.setSlowScrollProduced(true);

		}
		prevAbsVelocityXDPI=velocityXDPI;
        int action = ev.getAction(); 
        // ACTION_UP or ACTION_CANCEL releases the tracker and starts a fresh gesture on the next event.
        if (action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) {
        	mVelocityTracker.recycle();
        	mVelocityTracker=null;
        }            
		
		boolean consumed=false;
		// When paging consumes the event, the fragment receives it turned into a cancel, and false
		// is returned.
		if (!slowScrollProduced && gesture.onTouchEvent(ev)) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				fragment.dispatchTouchEvent(ev);
		}else{
			fragment.dispatchTouchEvent(ev);
			consumed=true;
		}

		return consumed;
	}
	
	
}
