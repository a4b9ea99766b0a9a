/*
 * Progress bar that, while a packed file is being read, forwards that file's read progress in
 * thousandths to the activity on every redraw. start shows the bar and records the activity and
 * file; stop clears both and hides the bar. All three methods are synchronized, so a redraw never
 * sees half-updated fields.
 */
package os.tools.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import os.tools.fileroottypes.FilerootPacked;
import os.tools.manager.scriptManagerActivity;

public class MyProgressBar extends ProgressBar {
  private FilerootPacked aux = null;
  private scriptManagerActivity scActivity;

  public MyProgressBar(Context context) {
    super(context);
  }

  public MyProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs,0);
  }

  public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (this.aux != null) {
      this.scActivity.setProgress(this.aux.getMaxReadedPerThousand());
    }
  }

  public synchronized void start(scriptManagerActivity activity, Fileroot file) {
    this.scActivity = activity;
    this.aux = null;
    // The file is tracked only when an activity is given, so onDraw never calls into a null
    // activity.
    if (activity != null && file instanceof FilerootPacked)
      this.aux= (FilerootPacked)file;
    this.setVisibility(ProgressBar.VISIBLE);
  }

  public synchronized void stop() {
    this.aux = null;
    this.scActivity = null;
    // GONE also frees the bar's layout space, unlike INVISIBLE.
    this.setVisibility(ProgressBar.GONE);
  }

}
