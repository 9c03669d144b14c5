/*
 * Serves local files read-only through content URIs whose path is the absolute file path. onCreate
 * publishes the base URI built from the package name, and getType derives a MIME type from the
 * file extension. Insert, delete, update and query do nothing and return 0 or null.
 */
package de.seltatec.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/*
 * provides files using content:// uris.
 * 
 * ContentProviderExternalFile.contentUri contains the content provider uri,
 * the absolute file path is appended as path.
 */
public class ContentProviderExternalFile extends ContentProvider {
	private static String authority;
	public static Uri contentUri;
	
	/**
	 * Takes the text after the last dot, or the whole string if there is no dot, and lowercases
	 * it, so "/a/B.MP3" gives "mp3". "3ga" and "js" are answered here before asking MimeTypeMap,
	 * which may return null for extensions it does not know.
	 */
	public static String getMimeType(String url) {
		String ext = null;
		int i = url.lastIndexOf('.');
		if (i != -1) {
			ext = url.substring(i + 1);
		} else {
			ext = url;
		}
		ext = ext.toLowerCase(Locale.getDefault());
		if (ext.equals("3ga")) {
			return "audio/3gpp";
		}
		if (ext.equals("js")) {
			return "text/javascript";
		}
		return MimeTypeMap.getSingleton().
		        getMimeTypeFromExtension(ext);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return getMimeType(uri.getPath());
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The authority is the package name, so the manifest entry must use that authority.
		// contentUri stays null until the system has created this provider.
		authority = getContext().getPackageName();
		contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/");
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// the framework (API 30+) already folds the "//" before the absolute path to one "/"
		String file = uri.getPath().replaceFirst("^//", "/");
		// A missing file is logged and reported as FileNotFoundException. An existing file is
		// always opened read-only, whatever mode the caller asks for.
		if (!new File(file).exists()) {
			Log.d("SELTATEC", "file not found: " + file);
			throw new FileNotFoundException("file not found: " + file);
		}
		return ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
