/*
 * Keeps its data in an in-memory SQLite database made in onCreate. The views view_data and
 * view_groups answer the data and groups_summary queries.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: contacts, their phone numbers, groups, group memberships and optional photos in SQLite,
 * answering the queries the app sends: contacts, data (phone numbers and group memberships with
 * the contact's name), groups_summary (with the count of members that have a number) and
 * contacts/ID/photo. The phone's owner fills it through addContact and addGroup.
 */
public class ContactsProviderStub extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

	private static final int CONTACTS = 1;
	private static final int PHOTO = 2;
	private static final int DATA = 3;
	private static final int GROUPS_SUMMARY = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", PHOTO);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "groups_summary", GROUPS_SUMMARY);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
						+ " in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0, photo BLOB)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " mimetype TEXT, data1 TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
				db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, mimetype, data1, display_name"
						+ " FROM data JOIN contacts ON contacts._id = data.contact_id");
				db.execSQL("CREATE VIEW view_groups AS SELECT _id, title, (SELECT COUNT(*) FROM data"
						+ " JOIN contacts ON contacts._id = data.contact_id WHERE mimetype = '" + MEMBERSHIP + "'"
						+ " AND data1 = groups._id AND has_phone_number = 1) AS summ_phones FROM groups");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/**
	 * Adds a contact with its phone numbers and an optional photo; gives its id.
	 */
	public long addContact(String name, byte[] photo, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		contact.put("photo", photo);
		long id = db.insert("contacts", null, contact);
		for (String number : numbers) {
			insertData(id, PHONE, number);
		}
		return id;
	}

	/**
	 * Adds a group holding the given contacts; gives its id.
	 */
	public long addGroup(String title, long... contactIds) {
		ContentValues group = new ContentValues();
		group.put("title", title);
		long id = db.insert("groups", null, group);
		for (long contactId : contactIds) {
			insertData(contactId, MEMBERSHIP, Long.toString(id));
		}
		return id;
	}

	private void insertData(long contactId, String mimetype, String data1) {
		ContentValues data = new ContentValues();
		data.put("contact_id", contactId);
		data.put("mimetype", mimetype);
		data.put("data1", data1);
		db.insert("data", null, data);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			qb.setTables("contacts");
			break;
		case DATA:
			qb.setTables("view_data");
			break;
		case GROUPS_SUMMARY:
			qb.setTables("view_groups");
			break;
		case PHOTO:
			// the photo is the one column data15 the caller asks for
			Cursor photo = db.query("contacts", new String[] {"photo"}, "_id = ?",
					new String[] {Long.toString(Long.parseLong(uri.getPathSegments().get(1)))}, null, null, null);
			MatrixCursor cursor = new MatrixCursor(new String[] {"data15"});
			if (photo.moveToFirst()) {
				cursor.addRow(new Object[] {photo.getBlob(0)});
			}
			photo.close();
			return cursor;
		default:
			return null;
		}
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, whereas the platform provider returns the MIME type of
		// contacts, data and groups.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write throws here, whereas the platform provider accepts inserts through its
		// content URIs.
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
