package os.tools.filterscript;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import os.tools.browser.Fileroot;
import os.tools.main.SManagerApp;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

/**
 * The store of script configurations: one row per (path, alias) with a stable id, its flags,
 * arguments and its place in the favorites (parent folder, index). Favorites folders are rows with
 * isdirectory set, whose path is the folder's own favorites path.
 */
public class configScriptDB {
	static final String DB_NAME="configscripts.db";
	private static final int DB_VERSION=1;
	private static final String TABLE="scripts";
	private static final String[] COLUMNS={"_id","path","alias","flags","args","parent","favoriteindex","isdirectory"};
	private static final String MIGRATE_PREFS="configScriptDB";
	private static final String MIGRATE_OFFERED="migrateoffered";

	private static SQLiteOpenHelper helper=null;
	private static Context helperContext=null;

	private static synchronized SQLiteDatabase getDB(Context context) {
		// one helper per application (a test's new application gets its own)
		if (helper==null || helperContext!=context.getApplicationContext()) {
			helperContext=context.getApplicationContext();
			helper=new SQLiteOpenHelper(helperContext,DB_NAME,null,DB_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					createTable(db);
				}
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, "
				+"alias TEXT NOT NULL, flags INTEGER NOT NULL DEFAULT 0, args TEXT, parent TEXT NOT NULL DEFAULT '/', "
				+"favoriteindex INTEGER NOT NULL DEFAULT "+Integer.MAX_VALUE+", isdirectory INTEGER NOT NULL DEFAULT 0, "
				+"UNIQUE (path, alias, isdirectory))");
	}

	private static configScript read(Cursor c) {
		return new configScript(c.getLong(0),c.getString(1),c.getString(2),c.getInt(3),
				c.getString(4)==null?"":c.getString(4),c.getString(5),c.getInt(6),c.getInt(7)!=0);
	}

	private static synchronized List<configScript> query(Context context,String where,String[] args) {
		ArrayList<configScript> result=new ArrayList<configScript>();
		Cursor c=getDB(context).query(TABLE, COLUMNS, where, args, null, null, "_id");
		try {
			while (c.moveToNext()) result.add(read(c));
		} finally {
			c.close();
		}
		return result;
	}

	private static void notifyUpdated(Context context) {
		SManagerApp.notifyUpdatedBootUpScripts(context);
		SManagerApp.notifyUpdatedNetworkChangeScripts(context);
		SManagerApp.notifyUpdatedEventsScripts(context);
	}

	/** The record of this id, or null when it is gone. */
	public static configScript getRecord(Context context,long id) {
		List<configScript> l=query(context,"_id=?",new String[]{Long.toString(id)});
		return l.isEmpty()?null:l.get(0);
	}

	/** The first record of the path, or a new unconfigured configScript for it. */
	public static configScript getRecord(Context context,String path) {
		List<configScript> l=query(context,"path=? AND isdirectory=0",new String[]{path});
		return l.isEmpty()?new configScript(path):l.get(0);
	}

	/** The record of the path under this alias, or a new unconfigured one with that alias. */
	public static configScript getRecord(Context context,String path,String alias) {
		List<configScript> l=query(context,"path=? AND alias=? AND isdirectory=0",new String[]{path,alias});
		if (!l.isEmpty()) return l.get(0);
		configScript result=new configScript(path);
		result.setAlias(alias);
		return result;
	}

	public static String[] getRecordAliases(Context context,String path) {
		List<configScript> l=query(context,"path=? AND isdirectory=0",new String[]{path});
		String[] result=new String[l.size()];
		for (int i=0;i<result.length;i++) result[i]=l.get(i).getAlias();
		return result;
	}

	public static boolean isConfigured(Context context,String path,String alias) {
		return !query(context,"path=? AND alias=? AND isdirectory=0",new String[]{path,alias}).isEmpty();
	}

	public static boolean hasConfiguration(Context context,Fileroot f) {
		return !query(context,"path=? AND isdirectory=0",new String[]{f.getRealPath()}).isEmpty();
	}

	/**
	 * Stores the record: a record with an id keeps it (its row is updated, even when its alias
	 * changed); one without an id takes the row of its (path, alias) or a new row. The id is set
	 * back into the record.
	 */
	public static void putRecord(Context context,configScript script) {
		ContentValues values=new ContentValues();
		values.put("path", script.getRealpath());
		values.put("alias", script.getAlias());
		values.put("flags", script.getFlags());
		values.put("args", script.getArgs());
		values.put("parent", script.getParent());
		values.put("favoriteindex", script.getFavoriteIndex());
		values.put("isdirectory", script.getIsDirectory()?1:0);
		String dir=script.getIsDirectory()?"1":"0";
		synchronized (configScriptDB.class) {
			SQLiteDatabase db=getDB(context);
			db.beginTransaction();
			try {
				long id=script.getId();
				if (id>0 && getRecord(context,id)!=null) {
					// another row of the same path and alias gives way to this one
					db.delete(TABLE, "path=? AND alias=? AND isdirectory=? AND _id<>?",
							new String[]{script.getRealpath(),script.getAlias(),dir,Long.toString(id)});
					db.update(TABLE, values, "_id=?", new String[]{Long.toString(id)});
				} else {
					int n=db.update(TABLE, values, "path=? AND alias=? AND isdirectory=?",
							new String[]{script.getRealpath(),script.getAlias(),dir});
					if (n>0) {
						Cursor c=db.query(TABLE, new String[]{"_id"}, "path=? AND alias=? AND isdirectory=?",
								new String[]{script.getRealpath(),script.getAlias(),dir}, null, null, null);
						try {
							if (c.moveToFirst()) script.setId(c.getLong(0));
						} finally {
							c.close();
						}
					} else {
						if (id>0) values.put("_id", id);
						script.setId(db.insertOrThrow(TABLE, null, values));
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		notifyUpdated(context);
	}

	public static void removeRecord(Context context,String path,String alias) {
		synchronized (configScriptDB.class) {
			getDB(context).delete(TABLE, "path=? AND alias=? AND isdirectory=0", new String[]{path,alias});
		}
		notifyUpdated(context);
	}

	/** Every alias of the path. */
	public static void delete(Context context,String path) {
		synchronized (configScriptDB.class) {
			getDB(context).delete(TABLE, "path=? AND isdirectory=0", new String[]{path});
		}
		notifyUpdated(context);
	}

	/** That record only (a favorites folder too). */
	public static void delete(Context context,configScript script) {
		synchronized (configScriptDB.class) {
			getDB(context).delete(TABLE, "path=? AND alias=? AND isdirectory=?",
					new String[]{script.getRealpath(),script.getAlias(),script.getIsDirectory()?"1":"0"});
		}
		notifyUpdated(context);
	}

	public static void rename(Context context,String from,String to) {
		ContentValues values=new ContentValues();
		values.put("path", to);
		synchronized (configScriptDB.class) {
			getDB(context).update(TABLE, values, "path=? AND isdirectory=0", new String[]{from});
		}
		notifyUpdated(context);
	}

	/** The scripts under fromDir move under toDir, keeping the rest of their paths. */
	public static void renameDirectory(Context context,String fromDir,String toDir) {
		renamePrefix(context, "path", fromDir, toDir, "isdirectory=0");
		notifyUpdated(context);
	}

	/** A favorites folder's contents (the folder rows and the parents of everything below it). */
	static void renameFavoritesFolder(Context context,String fromDir,String toDir) {
		renamePrefix(context, "path", fromDir, toDir, "isdirectory=1");
		renamePrefix(context, "parent", fromDir, toDir, "1=1");
		ContentValues values=new ContentValues();
		values.put("parent", toDir);
		synchronized (configScriptDB.class) {
			getDB(context).update(TABLE, values, "parent=?", new String[]{fromDir});
		}
	}

	private static synchronized void renamePrefix(Context context,String column,String fromDir,String toDir,String where) {
		while (fromDir.length()>1 && fromDir.endsWith("/")) fromDir=fromDir.substring(0, fromDir.length()-1);
		while (toDir.length()>1 && toDir.endsWith("/")) toDir=toDir.substring(0, toDir.length()-1);
		String prefix=fromDir.equals("/")?"/":fromDir+"/";
		String newPrefix=toDir.equals("/")?"/":toDir+"/";
		getDB(context).execSQL("UPDATE "+TABLE+" SET "+column+"=?||substr("+column+",?) WHERE substr("+column+",1,?)=? AND "+where,
				new Object[]{newPrefix,prefix.length()+1,prefix.length(),prefix});
	}

	/** The scripts with any bit of flagMask, in list order when ordered is set. */
	public static List<configScript> getAll(Context context,int flagMask,boolean ordered) {
		List<configScript> result=query(context,"(flags & ?)<>0 AND isdirectory=0",new String[]{Integer.toString(flagMask)});
		if (ordered) Collections.sort(result);
		return result;
	}

	public static List<configScript> getAllBootable(Context context,boolean ordered) {
		return getAll(context, 8, ordered);
	}

	/** Every configured script (no folders). */
	public static List<configScript> getAllScripts(Context context) {
		return query(context,"isdirectory=0",null);
	}

	/** What a favorites folder holds. */
	static List<configScript> getChildren(Context context,String parent) {
		return query(context,"parent=?",new String[]{parent});
	}

	/** The favorites folders. */
	static List<configScript> getFolders(Context context) {
		return query(context,"isdirectory=1",null);
	}

	public static boolean hasSMEvents(Context context) {
		return !getAll(context, 256, false).isEmpty();
	}

	/** The sibling package's store file (pro / ads), null when that package is absent. */
	private static File getOtherDB(Context context) {
		PackageInfo other=scriptManagerActivity.getOtherPackageProAds(context);
		if (other==null) return null;
		return new File(other.applicationInfo.dataDir, "databases/"+DB_NAME);
	}

	/**
	 * Once, while this store is empty and the sibling package is installed, offers to bring its
	 * scripts over.
	 */
	public static void checkMigrateDB(final Activity activity) {
		SharedPreferences prefs=activity.getSharedPreferences(MIGRATE_PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(MIGRATE_OFFERED, false)) return;
		if (scriptManagerActivity.getOtherPackageProAds(activity)==null) return;
		prefs.edit().putBoolean(MIGRATE_OFFERED, true).commit();
		if (!getAllScripts(activity).isEmpty()) return;
		floatingDialog dlg=new floatingDialog(activity);
		dlg.setTitle(activity.getString(R.string.migrateDB, scriptManagerActivity.getOtherPackageNemonic(activity)));
		dlg.setMessage(R.string.migratedbask);
		dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				migrateDB(activity);
			}
		});
		dlg.setNegativeButton(R.string.no, null);
		dlg.show();
	}

	/**
	 * Copies the sibling package's records, keeping their ids; a record of the same path and alias
	 * already here is replaced.
	 */
	public static void migrateDB(Activity activity) {
		File other=getOtherDB(activity);
		int n=-1;
		if (other!=null) {
			try {
				n=migrateFrom(activity, other);
			} catch (SQLiteException e) {
				n=-1;
			}
		}
		if (n<0)
			Toast.makeText(activity, R.string.migratedbfailed, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(activity, activity.getString(R.string.migratedbdone, n), Toast.LENGTH_LONG).show();
	}

	static int migrateFrom(Context context,File otherDB) {
		SQLiteDatabase src=SQLiteDatabase.openDatabase(otherDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		int n=0;
		try {
			Cursor c=src.query(TABLE, COLUMNS, null, null, null, null, "_id");
			try {
				synchronized (configScriptDB.class) {
					SQLiteDatabase db=getDB(context);
					db.beginTransaction();
					try {
						while (c.moveToNext()) {
							ContentValues values=new ContentValues();
							for (int i=0;i<COLUMNS.length;i++) {
								if (c.getType(i)==Cursor.FIELD_TYPE_INTEGER) values.put(COLUMNS[i], c.getLong(i));
								else values.put(COLUMNS[i], c.getString(i));
							}
							db.delete(TABLE, "_id=? OR (path=? AND alias=? AND isdirectory=?)",
									new String[]{c.getString(0),c.getString(1),c.getString(2),c.getString(7)});
							db.insertOrThrow(TABLE, null, values);
							n++;
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			} finally {
				c.close();
			}
		} finally {
			src.close();
		}
		notifyUpdated(context);
		return n;
	}
}
