/*
 * ask() runs on a worker thread. It registers a one-slot queue under a fresh id in the static
 * pending map, starts this activity with the id and the dialog's data as extras, then blocks for
 * up to ten minutes on the queue. The activity shows the dialog, and answer() looks up the queue
 * by the intent's id, offers the choice and finishes. ask removes the id in its finally block, so
 * an answer arriving after a timeout or interrupt finds no queue and is dropped.
 */
package os.tools.batch;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * A window-less screen that shows one GUI request's dialog (DialogType) and hands the answer to
 * the thread waiting in ask(). Leaving it without answering answers no (a rotation does not).
 */
public class guiRequestActivity extends Activity {
	private static final String EXTRA_ID="id";
	private static final String EXTRA_TYPE="dtype";
	private static final String EXTRA_STORE="dstore";
	private static final String EXTRA_MSG="dmsg";
	private static final long TIMEOUT_MINUTES=10;
	/**
	 * Shared between worker threads in ask and the UI thread in answer; every access synchronizes
	 * on the map itself.
	 */
	private static final HashMap<Integer,ArrayBlockingQueue<Boolean>> pending=new HashMap<Integer,ArrayBlockingQueue<Boolean>>();
	/**
	 * Incremented only inside the pending lock, so concurrent asks get distinct ids; the first id
	 * is 1.
	 */
	private static int lastId=0;
	/**
	 * Per screen. A button click and the dismiss that may follow both call answer, and only the
	 * first call counts.
	 */
	private boolean answered=false;

	/** Starts the screen and blocks until it is answered (false when it is not, in time). */
	static boolean ask(Context context,DialogType type,Bundle store,String message) {
		// Capacity one is enough because each screen offers at most once, so offer never has to
		// wait.
		ArrayBlockingQueue<Boolean> answer=new ArrayBlockingQueue<Boolean>(1);
		int id;
		synchronized (pending) {
			id=++lastId;
			pending.put(id, answer);
		}
		Intent intent=new Intent(context, guiRequestActivity.class);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_TYPE, type.name());
		intent.putExtra(EXTRA_STORE, store);
		intent.putExtra(EXTRA_MSG, message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			Boolean result=answer.poll(TIMEOUT_MINUTES, TimeUnit.MINUTES);
			// poll returns null on timeout, which counts as no; the null check guards the
			// unboxing.
			return result!=null && result;
		} catch (InterruptedException e) {
			return false;
		} finally {
			synchronized (pending) {
				pending.remove(id);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle store=getIntent().getBundleExtra(EXTRA_STORE);
		// The title comes from the store bundle's "title" entry, and the app name is used when
		// either is missing.
		String title=(store!=null)?store.getString("title"):null;
		floatingDialog dialog=new floatingDialog(this);
		dialog.setTitle(title!=null?title:getString(R.string.app_name));
		dialog.setMessage(getIntent().getStringExtra(EXTRA_MSG));
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				answer(true);
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				answer(false);
			}
		});
		// Leaving the dialog some other way answers no. After a button has answered, this later
		// false is ignored because answered is already set.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				answer(false);
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// a rotation shows the dialog again in the new screen, which answers
		if (isFinishing()) answer(false);
		super.onDestroy();
	}

	private void answer(boolean value) {
		if (answered) return;
		answered=true;
		ArrayBlockingQueue<Boolean> queue;
		synchronized (pending) {
			// A missing id reads as -1, which no queue ever has because ids start at 1.
			queue=pending.get(getIntent().getIntExtra(EXTRA_ID, -1));
		}
		// queue is null when ask has already given up and removed its id.
		if (queue!=null) queue.offer(value);
		// The screen closes whether or not a thread was still waiting.
		finish();
	}
}
