/*
 * Reacts to DownloadManager's completion broadcast by updating the matching book in Realm. It
 * looks up the download's status and finds the book whose stored downloadId equals the broadcast
 * id. On success it marks the book downloaded and hands it to DownloadCompletionTask, which moves
 * the file. On failure it resets the book to pending, removes the download and tells the library
 * provider. Other statuses change nothing, and the receiver returns early unless the application
 * object is a SeltatecAndroidApplication.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

public class DownloadReceiver extends BroadcastReceiver {

    private final static String logTag = DownloadReceiver.class.getName();


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

            if (!(context.getApplicationContext() instanceof SeltatecAndroidApplication)) {
                return;
            }
            SeltatecAndroidApplication application = (SeltatecAndroidApplication) context.getApplicationContext();

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager dm = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {

                    Realm realm = Realm.getDefaultInstance();
                    // The broadcast id is a long but is cast to int here to match the int that
                    // DownloadProvider stored on the book.
                    Book book = realm.where(de.seltatec.android.domain.book.Book.class).equalTo("downloadId", (int) downloadId).findFirst();
                    if (book != null) {
                        realm.beginTransaction();
                        book.setDownloadProgress(100);
                        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                        book.setOnWishList(false);
                        realm.commitTransaction();
                        // The file move, the version update and the removal of the download entry
                        // happen in DownloadCompletionTask, which starts only after this
                        // transaction is committed.
                        new DownloadCompletionTask(application, book.getId(), downloadId).execute();
                    }
                    realm.close();
                } else if (DownloadManager.STATUS_FAILED == cursor.getInt(columnIndex)) {
                    Log.d(logTag, "download failed");
                    Realm realm = Realm.getDefaultInstance();
                    Book book = realm.where(de.seltatec.android.domain.book.Book.class).equalTo("downloadId", (int) downloadId).findFirst();
                    // The id is read now, as the book cannot be read once the realm is closed.
                    String bookId = book != null ? book.getId() : null;
                    if (book != null) {
                        realm.beginTransaction();
                        book.setDownloadProgress(0);
                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        realm.commitTransaction();
                    }
                    realm.close();

                    // The failed entry is removed from DownloadManager even when no book matched;
                    // the library provider is told only when one did.
                    dm.remove(downloadId);
                    if (book != null) {
                        application.libraryProvider.onDownloadFailed(bookId);
                    }
                }
            }

            // The cursor is closed on every path, including when the download has no row.
            cursor.close();
        }
    }
}
