package os.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import os.tools.scriptmanager.R;

/**
 * Job 27: a finished download gives the complete (or failed) notification; tapping the download
 * notification opens the Downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
public class downloadTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Enqueues the URL as the program does, ends it with the status, tells the receiver. */
	private Notification finish(String url, int status) {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		DownloadReceiver.downloadUri(app, Uri.parse(url), false);
		long id = sdm.getRequestCount() - 1;
		shadowOf(sdm.getRequest(id)).setStatus(status);
		new DownloadReceiver().onReceive(app,
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification((int) id);
	}

	@Test
	public void completeFailedAndClicked() throws Exception {
		Notification n = finish("http://localhost/d/a.zip", DownloadManager.STATUS_SUCCESSFUL);
		assertEquals("a.zip", shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.notification_download_complete), shadowOf(n).getContentText().toString());
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(n.contentIntent).getSavedIntent().getAction());

		// a name already in Downloads is saved under a new one; this one fails
		new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "a.zip").createNewFile();
		n = finish("http://localhost/e/a.zip", DownloadManager.STATUS_FAILED);
		assertEquals("a-1.zip", shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.notification_download_failed), shadowOf(n).getContentText().toString());

		new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
	}

	/** A link with no path is saved under its host's name. */
	@Test
	public void hostOnly() throws Exception {
		assertEquals("localhost", shadowOf(finish("http://localhost/", DownloadManager.STATUS_SUCCESSFUL)).getContentTitle().toString());
	}
}
