/*
 * Turns the device's contacts into JSON strings for callers that page through or search them. The
 * constructor starts a background task that caches the IDs of visible contacts with phone numbers,
 * each group's member IDs and a group summary; paging reads those caches, so it gives no numbers
 * until the task has filled them. Paging state lives in curKey and preGroupId, which are static
 * and so shared by every instance, plus pre_phone, so repeated scroll calls continue where the
 * last page stopped. A daemon thread, started only by startThread, writes contact photos into
 * BitmapCache from curKey to the end of the full list.
 */
package com.almero.app.skyapplike.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsManager {

	private ContentResolver cr;
	/**
	 * Null until ContactsCacheTask has run; holds contact IDs in display-name order.
	 */
	private long[] everyContactsList = null;
	private HashMap<String, long[]> groupList = new HashMap<String, long[]>();
	/**
	 * Built as {"contacts_groups": [{group_id, group_name, group_count}, ...]} and returned as
	 * text by getLocalContactsGroups.
	 */
	private JSONObject groups = new JSONObject();
	private int pageSize = 30;
	thumbnail_image_Thread thumbnailThread;
	thumbnail_image_Handler thumbnailHandler;
	/**
	 * Index of the next contact to page in the current list. It is static, and the thumbnail
	 * thread reads it as its starting point.
	 */
	private static int curKey = 0;
	private static String preGroupId = "";
	/**
	 * Last number put into a page, so a new scroll page skips it if the next contact starts with
	 * the same number.
	 */
	private String pre_phone = "";

	public ContactsManager(Context context) {
		cr = context.getContentResolver();

		// The thread is only created here. setDaemon must come before start, which startThread
		// calls, and as a daemon the thread does not keep the process alive.
		new ContactsCacheTask().execute((Void) null);
		thumbnailThread = new thumbnail_image_Thread();
		thumbnailHandler = new thumbnail_image_Handler();
		thumbnailThread.setDaemon(true);
	}

	public long[] getLocalContactsList() {
		int i = 0;
		Cursor con = getContacts();
		long[] list = new long[con.getCount()];
		while (con.moveToNext()) {
			list[i++] = con.getLong(0); // _id
		}
		if (con != null) {
			con.close();
		}
		return list;
	}

	private Cursor getContacts() {
		Uri uri = Contacts.CONTENT_URI;
		String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME };
		String selection = Contacts.IN_VISIBLE_GROUP + " = '1' AND "
				+ Contacts.HAS_PHONE_NUMBER + " = '1'";
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		return cr.query(uri, projection, selection, null, sortOrder);
	}

	private Cursor getPhoneInfo(long _id) {
		// Returns only phone rows whose number starts with "01" or "+821". Sorting by number puts
		// equal numbers next to each other, which the duplicate checks in the listing methods rely
		// on.
		String selection = Phone.CONTACT_ID + "=" + _id
				+ " AND mimetype='vnd.android.cursor.item/phone_v2' AND ( "
				+ Phone.NUMBER + " LIKE '01%' OR " + Phone.NUMBER
				+ " LIKE '+821%' )";

		return cr.query(Data.CONTENT_URI, new String[] { Phone.NUMBER,
				Phone.DISPLAY_NAME }, selection, null, Phone.NUMBER);
	}

	public String getLocalContactsGroups() {
		return groups.toString();
	}

	private Cursor getContactsGroupInfo() {
		Uri uri = Groups.CONTENT_SUMMARY_URI;
		String[] projection = new String[] { Groups._ID, Groups.TITLE,
				Groups.SUMMARY_WITH_PHONES };
		String sortOrder = Groups.TITLE + " ASC";
		return cr.query(uri, projection, null, null, sortOrder);
	}

	private Cursor getGroupMembers(long g_id) {
		return cr.query(Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID,
				Contacts.DISPLAY_NAME },
				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
						+ "=? AND " + Data.MIMETYPE
						+ "='vnd.android.cursor.item/group_membership'",
				new String[] { String.valueOf(g_id) },
				Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

	}

	private class ContactsCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Log.i("ContactsCacheTask start -->" + System.currentTimeMillis());
			everyContactsList = getLocalContactsList();

			try {
				JSONArray phoneDTO = new JSONArray();
				JSONObject item;
				groups.put("contacts_groups", phoneDTO);
				Cursor con = getContactsGroupInfo();
				while (con.moveToNext()) {
					item = new JSONObject();
					long groupId = con.getLong(0);
					item.put("group_id", groupId);
					String gid = Long.toString(groupId);
					groupList.put(gid, getContactsArray(gid));
					item.put("group_name",
							(con.isNull(1) ? "" : con.getString(1)).replace("System Group: ", ""));
					item.put("group_count", con.getInt(2));
					phoneDTO.put(item);
				}
				con.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("Contacts Group List     -->" + groups.toString());
			Log.i("ContactsCacheTask end   -->" + System.currentTimeMillis());
			return null;
		}

	}

	/**
	 * A gId of null, "undefined" or "total" pages the full list; any other ID pages that group's
	 * cached members. An unknown ID leaves list null, so the exception is caught and phoneDTO
	 * stays empty. A scrollYn other than "Y" starts over, and switching group restarts the index
	 * but keeps pre_phone.
	 */
	public String getLocalContactsGroupList(String user_no, String gId,
			String scrollYn, int pageSize) {
		JSONObject contacts_info = new JSONObject();
		if (gId == null) {
			gId = "undefined";
		}
		long[] list = null;
		if ("undefined".equals(gId) || "total".equals(gId)) {
			list = everyContactsList;
		} else {
			list = groupList.get(gId);
		}

		if (!"Y".equals(scrollYn)) {
			pre_phone = "";
			curKey = 0;
		}

		if (!gId.equals(preGroupId)) {
			curKey = 0;
		}
		preGroupId = gId;

		String phone = pre_phone;
		try {
			contacts_info.put("user_no", user_no);
			JSONArray phoneDTO = new JSONArray();
			contacts_info.put("phoneDTO", phoneDTO);
			JSONObject item;
			contacts_info.put("totalcount", Integer.toString(list.length));
			int phoneCount = 0;
			for (int i = curKey; i < list.length; i++) {
				long cid = list[i];
				// curKey moves past each contact as soon as it is read, so the next call starts
				// after the last contact of this page.
				curKey++;
				Cursor data = getPhoneInfo(cid);
				if (data.getCount() > 0) {
					while (data.moveToNext()) {
						if (!phone.equals(data.getString(0).replace("-", ""))) {
							item = new JSONObject();
							// "%02d" pads the contact ID to at least two digits: 7 gives "07", and
							// 123 stays "123".
							item.put("group", String.format("%02d", cid));
							item.put("phone", data.getString(0).replace("-", ""));
							item.put("user_nm",
									URLEncoder.encode(data.getString(1)));

							phoneDTO.put(item);
							phone = data.getString(0).replace("-", "");
							phoneCount++;
							pre_phone = phone;
						}
					}
				}
				data.close();

				// Checked only after a whole contact, so a page can go over pageSize. With
				// pageSize 30, a contact with two numbers read at count 29 gives 31 entries.
				if (phoneCount >= pageSize)
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contacts_info.toString();
	}

	public void startThread() {
		Log.i("startThread()");
		thumbnailThread.start();
	}

	class thumbnail_image_Handler extends Handler {

		@Override
		public void handleMessage(Message _msg) {
			Log.i("Thread.........");
		}
	}

	class thumbnail_image_Thread extends Thread {

		boolean bThread = true;

		/**
		 * Runs a single pass, because the loop body sets bThread false after the sleep. It reads
		 * curKey once at the start, and a null everyContactsList throws inside the try, which ends
		 * the thread.
		 */
		public void run() {
			try {
				while (bThread) {
					long[] list = everyContactsList;
					Log.i("list.length : " + list.length + " || curKey : " + curKey);
					for (int i = curKey; i < list.length; i++) {
						long cid = list[i];
						createContactsThumbnail(String.format("%02d", cid));
						if(i >= list.length-1) {
							bThread = false;
						}
					}
					thumbnailHandler.sendEmptyMessage(0);
					sleep(500);
					bThread = false;
				}
			} catch (Exception e) {
				bThread = false;
			} finally {
				Log.i("Thread.stop()");
				bThread = false;
			}
		}

		public void destroy(){
			super.destroy();
		}
	}

	public long[] getContactsArray(String gId) {
		int i = 0;
		Cursor con = getGroupMembers(Long.parseLong(gId));
		long[] list = new long[con.getCount()];
		while (con.moveToNext()) {
			list[i++] = con.getLong(0); // contact_id
		}
		if (con != null) {
			con.close();
		}
		return list;
	}

	private void createContactsThumbnail(String contactId) {
		Uri contact = Uri.withAppendedPath(Contacts.CONTENT_URI, contactId);
		File file = BitmapCache.getInstance().createEmptyFile(
				contact.toString(), true);
		if (file != null) {
			Bitmap bitmap = BitmapFactory
					.decodeStream(Contacts.openContactPhotoInputStream(cr, contact));
			BitmapCache.getInstance().insert(file, bitmap);
		}
	}

	/**
	 * Unlike paging, the previous-number check here spans the whole search and names are not
	 * URL-encoded. A thumbnail is also written for each matching contact, on the calling thread,
	 * before the next contact is read.
	 */
	public String searchLocalContactsList(String user_no, String keyword,
			String groupId) {

		Log.d("searchLocalContactsList for user_no=" +user_no+ ", groupId="+groupId);

		JSONObject contacts_info = new JSONObject();

		try {
			String phone = "";
			contacts_info.put("user_no", user_no);
			JSONArray phoneDTO = new JSONArray();
			contacts_info.put("phoneDTO", phoneDTO);
			JSONObject item;

			Cursor con = searchContacts(keyword, groupId);

			while (con.moveToNext()) {

				Cursor data = getPhoneInfo(con.getLong(0));
				while (data.moveToNext()) {
					if (!phone.equals(data.getString(0).replace("-", ""))) {
						item = new JSONObject();
						item.put("group", String.format("%02d", con.getLong(0)));
						item.put("phone", data.getString(0).replace("-", ""));
						item.put("user_nm", con.getString(1));

						phoneDTO.put(item);
						phone = data.getString(0).replace("-", "");
					}
				}
				if (data != null) {
					data.close();
				}
				createContactsThumbnail(String.format("%02d", con.getLong(0)));
			}
			if (con != null) {
				con.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return contacts_info.toString();
	}

	private Cursor searchContacts(String keyword, String groupId) {
		StringBuilder where = new StringBuilder();

		// "total", "undefined" and null search all visible contacts with numbers, as the group
		// list takes them; any other id searches that group's members, none if it isn't cached.
		if (groupId != null && !"total".equals(groupId) && !"undefined".equals(groupId)) {
			// IDs are quoted and joined with a closing empty entry so the comma list stays valid:
			// {4, 9} gives "_id in ('4', '9', '') ".
			long[] uids = groupList.containsKey(groupId) ? groupList.get(groupId) : new long[0];
			where.append(Contacts._ID + " in ("); 
			for (long cid : uids) {
				where.append("'" + cid + "', ");
			}
			where.append("'') ");
			where.append(" AND " + Contacts.DISPLAY_NAME 
					+ " LIKE ?");		
		} else {
			where.append(Contacts.IN_VISIBLE_GROUP + " = '1' AND "
					+ Contacts.HAS_PHONE_NUMBER);
			where.append(" = '1'  AND " + Contacts.DISPLAY_NAME);
			where.append(" LIKE ?");
		}
		
		Uri uri = Contacts.CONTENT_URI;	
		String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME };
		// The keyword is bound as an argument rather than concatenated into the SQL
		String[] contactsArgs = new String[] { "%" + keyword + "%" };
		
		String sortOrder = Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		
		return cr.query(uri, projection, where.toString(),
				contactsArgs, sortOrder);
	}
}
