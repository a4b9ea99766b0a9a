/*
 * Turns raw touches on the terminal view into scrolling, flinging, tapping and long-press actions.
 * onTouchEvent hands each event to an Android GestureDetector, which calls back into the listener
 * methods here. A fling starts a decelerating animation on the view, and the next touch-down
 * cancels it and records that it did. mScrollRemainder carries the pixels too few to make a whole
 * row from one scroll callback to the next, and each down and fling resets it.
 */
package os.tools.console;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

public class EmulatorViewGestureDetector implements GestureDetector.OnGestureListener {

    private EmulatorView emulatorView;
    /**
     * Fling animation: onFling arms it with a distance and the view runs it, so its hasStarted and
     * hasEnded state tells whether a fling is still moving.
     */
    private MyScrollerAnimation scroller;
    private float mScrollRemainder;
    private GestureDetector gd;
    /**
     * True when the latest touch-down stopped a running fling, so the tap that ends that touch
     * does not toggle the soft keyboard.
     */
    private boolean wasScrooling = false;
    /**
     * Chooses the path onScroll takes: the view's scrollFull when true, plain row scrolling
     * through realScroll when false.
     */
    private boolean extraGestures = true;
    VelocityTracker mVelocityTracker = null;

    public EmulatorViewGestureDetector(EmulatorView emulatorView) {
        this.emulatorView = emulatorView;

        scroller = new MyScrollerAnimation(this);
        scroller.setDuration(1500);
        scroller.setInterpolator(new DecelerateInterpolator());

        gd = new GestureDetector(emulatorView.getContext(), this);
    }

    private boolean stopScroll() {
        boolean res;
        // Only an animation that has begun and not finished counts as a fling in progress;
        // clearing it stops the scroll where it is.
        if (scroller.hasStarted() && ! scroller.hasEnded()) {
            emulatorView.clearAnimation();
            res = true;
        } else
            res=false;
        return res;
    }

    public boolean onDown(MotionEvent e) {
        mScrollRemainder = 0f;
        wasScrooling = stopScroll();
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY) {
        mScrollRemainder = 0f;
        // Velocity is negated and doubled into the distance handed to the scroller, e.g. a
        // vertical velocity of -1000 px/s gives 2000.
        scroller.setToScroll(-2 * velocityY);
        emulatorView.startAnimation(scroller);
        return true;
    }

    public void onLongPress(MotionEvent e) {
        emulatorView.showContextMenuNor();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns false, ignoring the scroll, until the parent reports getSlowScrollProduced.
        if (! emulatorView.mParent.getSlowScrollProduced()) return false;
        if (extraGestures) {
            mScrollRemainder = emulatorView.scrollFull(e1, e2, distanceX, distanceY, mScrollRemainder, this);
        } else {
            mScrollRemainder = realScroll(distanceY + mScrollRemainder);
        }
        return true;
    }

    /**
     * Moves the top row by the whole rows contained in f pixels and returns the leftover pixels.
     * The cast truncates toward zero: with a character height of 20, f = 50 gives delta 2 and
     * returns 10, and f = -30 gives delta -1 and returns -10.
     */
    protected float realScroll(float f) {
        int old = emulatorView.getTopRow();
        int height = emulatorView.getCharacterHeight();
        int delta = (int) (f / height);
        // Keeps the new top row between minus the active transcript row count and 0.
        int n = Math.min(0, Math.max(-emulatorView.getActiveTranscriptRows(), old + delta));
        emulatorView.setTopRow(n);
        emulatorView.invalidate();
        emulatorView.mostrarScrollBars();
        return f - delta * height;
    }

    public void onShowPress(MotionEvent e) {}


    public void onSingleTapConfirmed(MotionEvent e) {}

    public boolean onSingleTapUp(MotionEvent e) {
        if (! emulatorView.onSingleTapUp(e)) {
            // When extra keys are enabled, a tap in the top-right quarter (right half and upper
            // half) toggles them; other taps fall through to the keyboard handling below.
            if (consoleExtraButtons.getShowKeys(emulatorView.getContext())
                    && (e != null) && (e.getX() > (emulatorView.getWidth() / 2))
                    && (e.getY() < (emulatorView.getHeight() / 2))) {
                emulatorView.switchShowExtraKeys();
                emulatorView.showGestureGuides(3000);
            } else if (!wasScrooling) {
                InputMethodManager imm = (InputMethodManager)
                        emulatorView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // While terminal output is running the soft keyboard is toggled; otherwise it is
                // only hidden.
                if (emulatorView.mTermOut.isRunning()) {
                    imm.toggleSoftInput(0, 0);
                } else {
                    imm.hideSoftInputFromWindow(emulatorView.getWindowToken(), 0);
                }
            }
        }
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean res =  gd.onTouchEvent(event);

        // The tracker is obtained lazily on the first event of a gesture and released on
        // ACTION_UP, so each gesture starts with a fresh one.
        if (mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the
            // velocity of a motion.
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Add a user's movement to the tracker.
        mVelocityTracker.addMovement(event);
        // Units of 1000 give velocities in pixels per second, capped at the maximum fling
        // velocity.
        mVelocityTracker.computeCurrentVelocity(1000,
                ViewConfiguration.getMaximumFlingVelocity());

        if (event.getAction() == MotionEvent.ACTION_UP){
            // Return a VelocityTracker object back to be re-used by others
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        return res ;
    }

    public void setExtraGestures(boolean extraGestures) {
        this.extraGestures=extraGestures;
    }

}
