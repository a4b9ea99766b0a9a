/*
 * Lists each schedule with its script alias, interval label and next run, checked while it is
 * enabled. Every change goes through schedulerDB, and refresh then reloads the whole list. Adding
 * one chains three dialogs: askScript picks a configured script, askTime a time of day, and
 * askInterval a repetition. add then stores a schedule whose first run is the next occurrence of
 * that time.
 */
package os.tools.scheduler;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * The schedules: a tap enables or disables one, a long press deletes it, "add" picks a configured
 * script, a time of day and how often it repeats.
 */
public class schedulerActivity extends Activity {
	static final long HOUR=60*60*1000L;
	/** once, hourly, daily, weekly (R.array.schedintervals) */
	static final long[] INTERVALS={0,HOUR,24*HOUR,7*24*HOUR};
	/**
	 * Rows as last loaded by refresh; list positions index into it, so it is always reloaded
	 * together with the adapter.
	 */
	private List<schedule> schedules;
	private ListView list;

	public static void launch(Context context) {
		Intent intent=new Intent(context, schedulerActivity.class);
		// Starting an activity from a context that is not an Activity, such as a receiver, needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scheduler);
		setTitle(R.string.scheduler);
		list=(ListView) findViewById(R.id.schedules);
		// Multiple-choice mode supplies the check marks that show which schedules are enabled;
		// refresh sets them from the database rather than from taps.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				schedule s=schedules.get(position);
				// Stores the opposite of the loaded state; refresh then rebuilds the adapter and
				// resets every check from the stored value.
				schedulerDB.setEnabled(schedulerActivity.this, s.id, !s.enabled);
				refresh();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askDelete(schedules.get(position));
				// Returning true consumes the long press, so it is not also handled as a click
				// that would toggle the schedule.
				return true;
			}
		});
		findViewById(R.id.addschedule).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askScript();
			}
		});
		refresh();
	}

	final void refresh() {
		schedules=schedulerDB.getAll(this);
		String[] intervals=getResources().getStringArray(R.array.schedintervals);
		DateFormat df=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String[] rows=new String[schedules.size()];
		for (int i=0;i<rows.length;i++) {
			schedule s=schedules.get(i);
			configScript script=configScriptDB.getRecord(this, s.scriptId);
			int kind=0;
			// Matches the interval against INTERVALS. An interval that is not found keeps index 0,
			// the first label.
			for (int k=0;k<INTERVALS.length;k++) if (INTERVALS[k]==s.interval) kind=k;
			// A single run already past gives -1, so the row shows its stored time instead.
			long next=s.getNextRun(System.currentTimeMillis());
			rows[i]=(script!=null?script.getAlias():getString(R.string.scriptconfigdeleted, Long.toString(s.scriptId)))
					+"\n"+intervals[kind]+", "+df.format(new Date(next>0?next:s.time));
		}
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
		for (int i=0;i<rows.length;i++) list.setItemChecked(i, schedules.get(i).enabled);
		// The empty-list text is shown only when there are no rows.
		findViewById(R.id.noschedules).setVisibility(rows.length==0?View.VISIBLE:View.GONE);
	}

	private void askDelete(final schedule s) {
		floatingDialog dlg=new floatingDialog(this);
		dlg.setTitle(R.string.delete);
		dlg.setMessage(R.string.deleteschedule);
		dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				schedulerDB.delete(schedulerActivity.this, s.id);
				refresh();
			}
		});
		dlg.setNegativeButton(R.string.cancel, null);
		dlg.show();
	}

	private void askScript() {
		final List<configScript> scripts=configScriptDB.getAllScripts(this);
		String[] names=new String[scripts.size()];
		for (int i=0;i<names.length;i++) names[i]=scripts.get(i).getAlias();
		floatingDialog dlg=new floatingDialog(this);
		dlg.setTitle(R.string.addschedule);
		// With no configured scripts, the dialog shows a message instead of a list.
		if (names.length==0) dlg.setMessage(R.string.thereisnodatatodisplay);
		else dlg.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				askTime(scripts.get(which));
			}
		});
		dlg.show();
	}

	private void askTime(final configScript script) {
		Calendar now=Calendar.getInstance();
		// Opens preset to the current time in 24-hour view; the chosen hour and minute go on to
		// askInterval.
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				askInterval(script, hour, minute);
			}
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
	}

	private void askInterval(final configScript script,final int hour,final int minute) {
		floatingDialog dlg=new floatingDialog(this);
		dlg.setTitle(R.string.addschedule);
		dlg.setItems(getResources().getStringArray(R.array.schedintervals), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes INTERVALS directly, so R.array.schedintervals must list its
				// entries in the same order: position 1, hourly, stores 3600000 ms.
				add(script.getId(), nextTime(System.currentTimeMillis(), hour, minute), INTERVALS[which]);
			}
		});
		dlg.show();
	}

	/** The next hour:minute after now. */
	static long nextTime(long now,int hour,int minute) {
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Example: at 14:30, picking 09:00 gives today 09:00, which is not after now, so a day is
		// added, giving tomorrow 09:00. Picking 14:30 also moves to tomorrow, because seconds are
		// zeroed and an equal time counts as past.
		if (c.getTimeInMillis()<=now) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	final void add(long scriptId,long time,long interval) {
		// schedulerDB.add already re-arms the alarms; refresh only redraws.
		schedulerDB.add(this, scriptId, time, interval);
		refresh();
	}
}
