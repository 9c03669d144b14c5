/*
 * Finishes a successful book download in the background. It moves the file that DownloadManager
 * wrote into the application's books directory and marks the book downloaded in Realm. Back on the
 * main thread, it removes the download entry and tells the library provider. doInBackground finds
 * the book by id and opens and closes its own Realm, and onPostExecute runs afterward whether or
 * not the move succeeded.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompletionTask extends AsyncTask<Void, Void, Void> {

    private String bookId;
    /**
     * Kept as a field so the transaction callback can reach the book found in doInBackground.
     */
    private Book book;
    private SeltatecAndroidApplication application;
    private long downloadId;

    public DownloadCompletionTask(SeltatecAndroidApplication application, String bookId, long downloadId) {
        this.application = application;
        this.bookId = bookId;
        this.downloadId = downloadId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Realm realm = Realm.getDefaultInstance();
        try {
            book = realm.where(Book.class).equalTo("id", bookId).findFirst();

            if (book != null) {
                // The extension is the text after the last dot of the URL's last path segment,
                // lowercased: a URL ending in /files/Book.PDF gives pdf. The source name uses the
                // same rule as the request in DownloadProvider, so the two paths match.
                String format = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(), "/").toLowerCase(), ".");

                File destination = new File(application.booksPath, book.getId() + "." + format);
                File source = new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), bookId + "." + format);


                if (source.exists()) {
                    // An older file at the destination is deleted first so that the newly
                    // downloaded copy replaces it.
                    if (destination.exists()) {
                        destination.delete();
                    }
                    Log.d("SELTATEC", "moving: " + source.getAbsolutePath() + " to: " + destination.getAbsolutePath());
                    FileUtils.moveFile(source, destination);
                }

                // Mark the book as downloaded.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // This runs even when no source file was found; version is set to
                        // latestVersion, recording that version as installed.
                        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                        book.setVersion(book.getLatestVersion());
                    }
                });
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not move downloaded file to book directory");
            e.printStackTrace();
        } finally {
            realm.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DownloadManager dm = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // Removes the finished entry from DownloadManager now that the file has been handled.
        dm.remove(downloadId);

        application.libraryProvider.onDownloadFinished(bookId);
    }

}
