package os.tools.main;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Does the paging of an InfiniteViewPager, which takes every touch itself: a horizontal drag
 * moves the pages with the finger, and on release the pager goes to the next or previous page
 * when the drag went over a quarter of the width or was a fling. Paging past the first or the
 * last page wraps round to the other end. A page that does not allow leaving is not paged.
 *
 * onTouchEvent returns true only for the events used for paging; a down is never claimed, and
 * a cancel aborts the paging.
 */
class InfiniteViewPager$GestureListener {
	private final InfiniteViewPager pager;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker=null;
	private float downX;
	private float downY;
	private float lastX;
	private boolean paging=false;
	/** The rest of the gesture is left to the page. */
	private boolean ignore=false;

	InfiniteViewPager$GestureListener(InfiniteViewPager pager) {
		this.pager=pager;
		ViewConfiguration conf=ViewConfiguration.get(pager.getContext());
		touchSlop=conf.getScaledTouchSlop();
		minFlingVelocity=conf.getScaledMinimumFlingVelocity();
	}

	boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			reset();
			velocityTracker=VelocityTracker.obtain();
			velocityTracker.addMovement(ev);
			downX=ev.getX();
			downY=ev.getY();
			lastX=downX;
			return false;

		case MotionEvent.ACTION_MOVE:
			if (ignore || velocityTracker==null) return false;
			velocityTracker.addMovement(ev);
			if (!paging) {
				float dx=ev.getX()-downX;
				float dy=ev.getY()-downY;
				if (Math.abs(dx)<=touchSlop || Math.abs(dx)<=Math.abs(dy)) {
					// a vertical move leaves the whole gesture to the page
					if (Math.abs(dy)>touchSlop) ignore=true;
					return false;
				}
				SMFragment current=pager.getCurrentSMFragment();
				if ((current!=null && !current.getAllowLeave()) || !pager.beginFakeDrag()) {
					ignore=true;
					return false;
				}
				paging=true;
				lastX=downX;
			}
			pager.fakeDragBy(ev.getX()-lastX);
			lastX=ev.getX();
			return true;

		case MotionEvent.ACTION_UP:
			if (!paging) {
				reset();
				return false;
			}
			velocityTracker.addMovement(ev);
			velocityTracker.computeCurrentVelocity(1000);
			float velocity=velocityTracker.getXVelocity();
			float dx=ev.getX()-downX;
			int current=pager.getCurrentItem();
			int count=pager.getAdapter().getCount();
			int target=current;
			if (Math.abs(dx)>pager.getWidth()/4 || (Math.abs(velocity)>minFlingVelocity && velocity*dx>0))
				target=(dx<0)?current+1:current-1;
			if (target<0 || target>=count) {
				// past an edge page: wrap round
				target=pager.getRealPos(target);
			}
			pager.fakeDragBy(ev.getX()-lastX);
			pager.endFakeDrag();
			if (pager.getCurrentItem()!=target)
				pager.setCurrentItem(target, true);
			reset();
			return true;

		case MotionEvent.ACTION_CANCEL:
			if (paging) {
				// back to where the drag started, staying on the page
				pager.fakeDragBy(downX-lastX);
				pager.endFakeDrag();
			}
			reset();
			ignore=true;
			return false;
		}
		return paging;
	}

	private void reset() {
		if (velocityTracker!=null) {
			velocityTracker.recycle();
			velocityTracker=null;
		}
		paging=false;
		ignore=false;
	}
}
