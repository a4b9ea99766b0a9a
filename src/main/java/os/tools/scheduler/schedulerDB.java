/*
 * Keeps schedules in one SQLite table opened through a lazily created helper. query turns rows
 * into schedule objects ordered by time. add, setEnabled and delete end with updated, which
 * re-arms every alarm. All table access holds the schedulerDB class lock.
 */
package os.tools.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import os.tools.main.SManagerApp;

/**
 * The stored schedules. Every change re-arms the alarms and updates the receivers SManagerApp
 * enables.
 */
public class schedulerDB {
	private static final String DB_NAME="schedules.db";
	private static final String TABLE="schedules";
	/**
	 * query reads these columns by index into the schedule constructor, so their order matters.
	 */
	private static final String[] COLUMNS={"_id","scriptid","time","interval","enabled","lastrun"};
	private static SQLiteOpenHelper helper=null;
	private static Context helperContext=null;

	private static synchronized SQLiteDatabase getDB(Context context) {
		// one helper per application (a test's new application gets its own)
		if (helper==null || helperContext!=context.getApplicationContext()) {
			helperContext=context.getApplicationContext();
			// At version 1 onUpgrade does nothing, so raising the version leaves existing tables
			// unchanged.
			helper=new SQLiteOpenHelper(helperContext,DB_NAME,null,1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// lastrun defaults to 0, so a new schedule counts as never run in the
					// due>lastRun test.
					db.execSQL("CREATE TABLE "+TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, scriptid INTEGER NOT NULL, "
							+"time INTEGER NOT NULL, interval INTEGER NOT NULL DEFAULT 0, enabled INTEGER NOT NULL DEFAULT 1, "
							+"lastrun INTEGER NOT NULL DEFAULT 0)");
				}
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	private static synchronized List<schedule> query(Context context,String where,String[] args) {
		ArrayList<schedule> result=new ArrayList<schedule>();
		Cursor c=getDB(context).query(TABLE, COLUMNS, where, args, null, null, "time");
		try {
			while (c.moveToNext())
				result.add(new schedule(c.getLong(0),c.getLong(1),c.getLong(2),c.getLong(3),c.getInt(4)!=0,c.getLong(5)));
		} finally {
			c.close();
		}
		return result;
	}

	public static boolean hasActiveSchedule(Context context) {
		return !query(context,"enabled<>0",null).isEmpty();
	}

	static List<schedule> getAll(Context context) {
		return query(context,null,null);
	}

	static schedule get(Context context,long id) {
		List<schedule> l=query(context,"_id=?",new String[]{Long.toString(id)});
		// Returns null when no row has that id, for example after a deletion; onReceive checks for
		// this.
		return l.isEmpty()?null:l.get(0);
	}

	static long add(Context context,long scriptId,long time,long interval) {
		ContentValues values=new ContentValues();
		values.put("scriptid", scriptId);
		values.put("time", time);
		values.put("interval", interval);
		values.put("enabled", 1);
		long id;
		synchronized (schedulerDB.class) {
			// insertOrThrow throws when the insert fails, and updated is then skipped.
			id=getDB(context).insertOrThrow(TABLE, null, values);
		}
		updated(context);
		return id;
	}

	static void setEnabled(Context context,long id,boolean enabled) {
		ContentValues values=new ContentValues();
		values.put("enabled", enabled?1:0);
		synchronized (schedulerDB.class) {
			getDB(context).update(TABLE, values, "_id=?", new String[]{Long.toString(id)});
		}
		updated(context);
	}

	/**
	 * No updated call here: the next run depends only on time and interval, so recording a run
	 * needs no re-arming.
	 */
	static void setLastRun(Context context,long id,long time) {
		ContentValues values=new ContentValues();
		values.put("lastrun", time);
		synchronized (schedulerDB.class) {
			getDB(context).update(TABLE, values, "_id=?", new String[]{Long.toString(id)});
		}
	}

	static void delete(Context context,long id) {
		// Cancelled first because scheduleTasks walks only the stored rows, so a deleted row's
		// alarm would otherwise stay armed.
		scheduleBroadcastReceiver.cancelTask(context, id);
		synchronized (schedulerDB.class) {
			getDB(context).delete(TABLE, "_id=?", new String[]{Long.toString(id)});
		}
		updated(context);
	}

	private static void updated(Context context) {
		scheduleBroadcastReceiver.scheduleTasks(context);
		SManagerApp.notifyUpdatedShedules(context);
	}
}
