/*
 * Answers every call with a new content uri under the external images table, whatever the method
 * and arguments. All the other provider methods return null or 0.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * The phone's media provider as far as the platform asks it when an intent hands a file to
 * another app: a scanned file gets a content uri of its own.
 */
public class MediaProvider extends ContentProvider {
	/**
	 * The last id handed out. It starts at 0 and lasts as long as this provider instance.
	 */
	private long lastId = 0;

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// The pre-increment makes the first uri end in 1, the next in 2 and so on, so no two calls
		// share a uri.
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++lastId));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
