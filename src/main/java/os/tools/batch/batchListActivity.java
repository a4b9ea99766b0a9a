/*
 * Shows either the list of background-run logs or one log's text. onCreate chooses between them by
 * whether the intent carries the log extra. selectLog and getLogIntent build the intents. A tap on
 * a list row starts this same activity again with the tapped file's path, so the list and a log
 * view are separate screens. The files come from multiScriptsLauncher.getLogs, already sorted
 * newest first, and rows are shown by file name.
 */
package os.tools.batch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import os.tools.scriptmanager.R;

/**
 * The logs of background runs, newest first; a tap opens one. Started with the extra "log" (a
 * log's path) it shows that log.
 */
public class batchListActivity extends Activity {
	static final String EXTRA_LOG="log";

	/** Lists the logs to open one. */
	public static void selectLog(Context context) {
		Intent intent=new Intent(context, batchListActivity.class);
		// Starting an activity from a context that is not an Activity, such as a receiver or the
		// application, needs NEW_TASK, so the flag is added only in that case.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static Intent getLogIntent(Context context,File log) {
		Intent intent=new Intent(context, batchListActivity.class);
		intent.putExtra(EXTRA_LOG, log.getAbsolutePath());
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.batchlist);
		String log=getIntent().getStringExtra(EXTRA_LOG);
		if (log!=null)
			showLog(new File(log));
		else
			showList();
	}

	private void showList() {
		setTitle(R.string.viewlogs);
		// logs is final so the click listener can index it by row position; names[i] is built from
		// logs[i], so a row's position is also its file's index.
		final File[] logs=multiScriptsLauncher.getLogs(this);
		String[] names=new String[logs.length];
		for (int i=0;i<logs.length;i++) names[i]=logs[i].getName();
		ListView list=(ListView) findViewById(R.id.logs);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(getLogIntent(batchListActivity.this, logs[position]));
			}
		});
		// getLogs returns an empty array when the log directory does not exist, so the empty note
		// shows both then and when it holds no files.
		findViewById(R.id.logempty).setVisibility(logs.length==0?View.VISIBLE:View.GONE);
	}

	private void showLog(File log) {
		setTitle(log.getName());
		findViewById(R.id.logs).setVisibility(View.GONE);
		findViewById(R.id.logscroll).setVisibility(View.VISIBLE);
		TextView text=(TextView) findViewById(R.id.logtext);
		try {
			InputStream in=new FileInputStream(log);
			try {
				// The buffer is sized to the file's length when opened. The loop stops when it is
				// full or read returns -1, and only the pos bytes actually read are turned into
				// text.
				byte[] data=new byte[(int) log.length()];
				int pos=0, n;
				while (pos<data.length && (n=in.read(data, pos, data.length-pos))>0) pos+=n;
				text.setText(new String(data, 0, pos));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read error is shown in place of the log text.
			text.setText(getString(R.string.error)+": "+e.getMessage());
		}
	}
}
