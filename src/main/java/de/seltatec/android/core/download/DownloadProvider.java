/*
 * Starts a book download through the Android DownloadManager and tracks it in Realm. startDownload
 * checks connectivity, loads the book, and builds a request that saves to the app's external
 * downloads directory under the book id plus the URL's extension. It then stores the enqueued id
 * and DOWNLOADINPROGRESS on the book. A background thread polls the download and writes progress
 * to the same book until the download succeeds, fails or its row disappears. DownloadReceiver
 * later uses the stored downloadId to find the book.
 */
package de.seltatec.android.core.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import io.realm.Realm;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONObject;

public class DownloadProvider {

    private final static String logTag = "de.seltatec.android.core.download.DownloadProvider";

    /**
     * The options argument is not read.
     */
    public DownloadProvider(JSONObject options) {
    }

    public void startDownload(final String bookId, User user, final Activity activity) {

        SeltatecAndroidApplication application = (SeltatecAndroidApplication) activity.getApplication();
        if (!application.checkInternetConnection(activity)) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        // A book must exist for this id, since its title and URL are read right away.
        Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_started), book.getTitle()), Toast.LENGTH_SHORT);

        final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String downloadLinkUrl = book.getDownloadUrl();


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLinkUrl));

        if (application.authenticator != null) {
            // The credentials are sent as HTTP Basic auth: user name and password joined by a
            // colon and Base64 encoded; NO_WRAP keeps line breaks out of the header value.
            request.addRequestHeader("Authorization", "Basic " + Base64.encodeToString((application.authenticator.getPasswordAuthentication().getUserName() + ":" + String.valueOf(application.authenticator.getPasswordAuthentication().getPassword())).getBytes(), Base64.NO_WRAP));
        }

        request.setTitle(book.getTitle());
        request.setDescription(book.getId());

        request.setVisibleInDownloadsUi(true);
        // System notifications are hidden, while the download still shows in the downloads app.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        String format = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(), "/").toLowerCase(), ".");

        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, book.getId() + "." + format);

        // The id is narrowed to int because the book stores it as an int; DownloadReceiver casts
        // the broadcast id the same way to match it.
        int downloadId = (int) downloadManager.enqueue(request);


        realm.beginTransaction();
                book.setInstallationState(Book.InstallationState.DOWNLOADINPROGRESS.getValue());
        book.setDownloadId(downloadId);
        realm.commitTransaction();
        realm.close();

        // Poll the download manager and store the progress in steps of at least 5 percent
        new Thread(new Runnable() {

            @Override
            public void run() {

                // The thread opens its own Realm and queries the book again, since the instance
                // and object fetched above belong to the calling thread and were already closed.
                Realm realm = Realm.getDefaultInstance();
                boolean downloading = true;
                Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();

                // This holds the progress last written to the book. A write happens only when the
                // new value is at least 5 points above it.
                int lastWrittenProgress = 0;

                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);
                    // If the download has no row, for example after it was removed, the getInt
                    // below throws CursorIndexOutOfBoundsException, which ends the loop.
                    cursor.moveToFirst();

                    try {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        if (status == DownloadManager.STATUS_FAILED) {
                            int failureReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            Log.d(logTag, "download failed, reason: " + failureReason);
                        }

                        int bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // Progress is a whole percent computed in long arithmetic, so bytes times
                        // 100 cannot overflow int: 3,000,000 of 12,000,000 bytes gives 25.
                        int dl_progress = Math.round((bytes_downloaded * 100L) / bytes_total);

                        int progressDiff = dl_progress - lastWrittenProgress;

                        // With 20 last written, a reading of 24 is skipped and 26 is stored, so
                        // Realm sees one transaction per step of at least 5 points.
                        if (progressDiff >= 5) {
                            lastWrittenProgress = dl_progress;
                            realm.beginTransaction();
                            book.setDownloadProgress(dl_progress);
                            realm.commitTransaction();
                        }

                    } catch (CursorIndexOutOfBoundsException e) {
                        Log.d(logTag, "download error: " + e.getMessage());
                        downloading = false;
                    }
                    cursor.close();

                }
                realm.close();
            }
        }).start();
    }
}
