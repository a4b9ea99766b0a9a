package os.tools.console;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Fling of the console history: over the animation's time the given pixels are fed, as the
 * interpolator spreads them, to the detector's row scrolling. The view itself is not transformed.
 */
class MyScrollerAnimation extends Animation {
	private final EmulatorViewGestureDetector detector;
	private float toScroll;
	private float applied;
	private float remainder;

	MyScrollerAnimation(EmulatorViewGestureDetector detector) {
		this.detector = detector;
	}

	void setToScroll(float pixels) {
		toScroll = pixels;
		applied = 0;
		remainder = 0;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float target = toScroll * interpolatedTime;
		float delta = target - applied;
		applied = target;
		remainder = detector.realScroll(delta + remainder);
	}
}
