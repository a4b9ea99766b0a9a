/*
 * Handles DownloadManager broadcasts and starts downloads. A click on the system's download
 * notification opens the downloads list; a finished download is looked up by id and announced by a
 * notification with its title and a success or failure message, which opens the same list when
 * tapped. download() picks a free file name in the public Downloads directory and enqueues the
 * request, and downloadUri() can first ask for confirmation.
 */
package os.tools.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import os.tools.scriptmanager.R;
import os.tools.utils.floatingDialog;

public class DownloadReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
			context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// A missing id extra defaults to 0; if the query finds no row, nothing is posted and
			// the cursor is still closed.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query downloadQuery = new DownloadManager.Query();
			downloadQuery.setFilterById(downloadId);

			Cursor c = downloads.query(downloadQuery);
			if (c.moveToFirst()) {
				String message;
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
					message = context.getString(R.string.notification_download_complete);
				} else {
					message = context.getString(R.string.notification_download_failed);
				}

				String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));

				Notification n = new Notification(
						android.R.drawable.stat_sys_download_done, 
						title, 
						System.currentTimeMillis()
				);
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				n.setLatestEventInfo(
						context, 
						c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)), 
						message, 
						PendingIntent.getActivity(context, 0, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0)
				);
				// The cast happens before the mask, so the id is truncated to int and then made
				// non-negative: 3000000000 becomes -1294967296, then 852516352.
				notificationManager.notify((int) downloadId & 0x7FFFFFFF, n);
			}
			c.close();
		}
	}
	
	@SuppressLint("NewApi")
	static void download(final Context context, Uri uri) {
		DownloadManager.Request request = new DownloadManager.Request(uri);
		String path = uri.getLastPathSegment();
		// A link with no path, such as only a host, is named after its host
		if(path == null) path = uri.getHost();
		// Splits at the last dot only when it is neither first nor last: report.tar.gz gives
		// report.tar and .gz, while .bashrc and file. keep no extension.
		String ext = "";
		String base = path;
		int k = path.lastIndexOf('.');
		if(k > 0 && !path.endsWith(".")) {
			ext = path.substring(k);
			base = path.substring(0, k);
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if(!dir.exists() && !dir.mkdirs()) {
			Toast.makeText(context, "Unable create downloads dir", Toast.LENGTH_LONG).show();
		} else {
			File f = new File(dir, base + ext);
			// Tries the bare name, then base-1, base-2 and so on before the extension, e.g.
			// report.tar-1.gz, stopping at the first name not present.
			for(int i = 1; i < Integer.MAX_VALUE && f.exists(); i++)
				f = new File(dir, base + "-" + i + ext);
			if(f.exists()) {
				Toast.makeText(context, "Unable locate unexistant name", Toast.LENGTH_LONG).show();
			} else {
				request.setDestinationUri(Uri.parse(f.toURI().toString()));
				request.setTitle(f.getName());
				((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
			}
		}
	}
	
	public static void downloadUri(final Context context, final Uri uri, boolean ask) {
		if(!ask) {
			download(context, uri);
		} else {
			floatingDialog fd = new floatingDialog(context);
			fd.setTitle(R.string.download);
			fd.setMessage(context.getString(R.string.reallywantdownload, uri.toString()));
			fd.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					download(context, uri);
				}
			});
			fd.setNegativeButton(R.string.cancel, null);
			fd.show();
		}
	}
}
