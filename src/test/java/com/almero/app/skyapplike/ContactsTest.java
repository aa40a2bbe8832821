/*
 * Fills the shadow contacts with four people and two groups, launches the main screen and reads
 * them back through the bridge as JSON: group counts, paged group lists, keyword search and
 * thumbnail files. getLocalContactsGroupList keeps its position between calls, so the paging test
 * calls it in sequence and each result depends on the call before it.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Host;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The phone's contacts through the bridge.
 */
public class ContactsTest extends AppTest {
	/**
	 * Ids returned by Host.contacts, kept so the tests can compare them with the group_id and
	 * group fields of the JSON.
	 */
	private long kim, lee, park, family, work;

	private SkyAppCrossActivity.NativeCall bridgeWithContacts() throws Exception {
		// Only Kim gets photo bytes, so only Kim's thumbnail can become a file.
		kim = Host.contacts.addContact("Kim Ara", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "010-1111-2222");
		lee = Host.contacts.addContact("Lee Bo", null, "01033334444", "+821055556666");
		park = Host.contacts.addContact("Park Cy", null, "0299998888");
		// A contact with no number, which shows up in no list below.
		Host.contacts.addContact("No Number", null);
		// The bridge drops the "System Group: " prefix, so groupsWithTheirCounts expects the name
		// "Family".
		family = Host.contacts.addGroup("System Group: Family", kim, lee);
		work = Host.contacts.addGroup("Work", park);
		SkyAppCrossActivity.NativeCall bridge = mainScreen(new Intent()).nativeCall;
		// Waits until the bridge sees the last group added before any test reads the groups.
		Host.waitFor(() -> bridge.getLocalContactsGroups().contains("Work"));
		return bridge;
	}

	/**
	 * Joins the phone field of each phoneDTO entry with single spaces; an empty array gives an
	 * empty string.
	 */
	private static String phones(String json) throws Exception {
		JSONArray dto = new JSONObject(json).getJSONArray("phoneDTO");
		StringBuilder phones = new StringBuilder();
		for (int i = 0; i < dto.length(); i++) {
			phones.append(dto.getJSONObject(i).getString("phone")).append(' ');
		}
		return phones.toString().trim();
	}

	@Test
	public void groupsWithTheirCounts() throws Exception {
		JSONArray groups = new JSONObject(bridgeWithContacts().getLocalContactsGroups()).getJSONArray("contacts_groups");

		assertEquals(2, groups.length());
		assertEquals("Family", groups.getJSONObject(0).getString("group_name"));
		assertEquals(family, groups.getJSONObject(0).getLong("group_id"));
		assertEquals(2, groups.getJSONObject(0).getInt("group_count"));
		assertEquals("Work", groups.getJSONObject(1).getString("group_name"));
		assertEquals(1, groups.getJSONObject(1).getInt("group_count"));
	}

	@Test
	public void groupListIsPagedAndRestartsForAnotherGroup() throws Exception {
		SkyAppCrossActivity.NativeCall bridge = bridgeWithContacts();
		String familyId = Long.toString(family);

		// a page ends after a whole contact, so it may pass pageSize
		String first = bridge.getLocalContactsGroupList("1001", familyId, "N", 1);
		// With pageSize 1 the first page holds Kim's one number, and totalcount is 2, the contacts
		// in Family.
		assertEquals("01011112222", phones(first));
		assertEquals("2", new JSONObject(first).getString("totalcount"));
		// "Y" continues from Kim to Lee, and both of Lee's numbers come even though that passes
		// pageSize 1; a third call finds Family used up and returns nothing.
		assertEquals("+821055556666 01033334444", phones(bridge.getLocalContactsGroupList("1001", familyId, "Y", 1)));
		assertEquals("", phones(bridge.getLocalContactsGroupList("1001", familyId, "Y", 1)));

		// another group starts from its first contact, a landline is left out
		assertEquals("", phones(bridge.getLocalContactsGroupList("1001", Long.toString(work), "Y", 1)));
		// Park, Work's only member, has only a landline, so the Work page above came back empty;
		// changing group resets the position, so "total" with pageSize 10 lists all three mobile
		// numbers starting from Kim.
		assertEquals("01011112222 +821055556666 01033334444",
				phones(bridge.getLocalContactsGroupList("1001", "total", "Y", 10)));
		// With "N" the total list starts over, and pageSize 1 again stops after Kim.
		assertEquals("01011112222", phones(bridge.getLocalContactsGroupList("1001", "total", "N", 1)));
	}

	@Test
	public void keywordSearchInAGroupAndInAll() throws Exception {
		SkyAppCrossActivity.NativeCall bridge = bridgeWithContacts();

		JSONObject found = new JSONObject(bridge.searchLocalContactsList("1001", "Bo", Long.toString(family)));
		assertEquals("+821055556666 01033334444", phones(found.toString()));
		assertEquals("Lee Bo", found.getJSONArray("phoneDTO").getJSONObject(0).getString("user_nm"));
		// The group field holds the contact's id padded to at least two digits, here Lee's id, not
		// the group id.
		assertEquals(String.format("%02d", lee), found.getJSONArray("phoneDTO").getJSONObject(0).getString("group"));
		// Park is not in Family, so a search there finds nothing.
		assertEquals("", phones(bridge.searchLocalContactsList("1001", "Park", Long.toString(family))));
		assertEquals("01011112222", phones(bridge.searchLocalContactsList("1001", "Kim", "total")));
		// no group, as the group list takes it, is every contact
		assertEquals("01011112222", phones(bridge.searchLocalContactsList("1001", "Kim", null)));
		assertEquals("01011112222", phones(bridge.searchLocalContactsList("1001", "Kim", "undefined")));
	}

	@Test
	public void thumbnailsAreWrittenThenReturned() throws Exception {
		SkyAppCrossActivity.NativeCall bridge = bridgeWithContacts();
		String kimId = String.format("%02d", kim);
		String leeId = String.format("%02d", lee);
		// Until the thread has written a thumbnail, every contact gets the page's default image
		// path.
		assertEquals("./images/common/noimg.png", bridge.getContactThumbnail(kimId));

		// Thumbnails are written off the calling thread, hence the wait for Kim's path to change.
		bridge.startThread();
		Host.waitFor(() -> !bridge.getContactThumbnail(kimId).startsWith("./"));

		String path = bridge.getContactThumbnail(kimId);
		assertTrue(path, path.startsWith("/data/data/com.almero.app.skyapplike/cache/THUMB_"));
		assertTrue(new File(path).length() > 0);
		// Lee has no photo, so Lee keeps the default path even after Kim's file is written.
		assertEquals("./images/common/noimg.png", bridge.getContactThumbnail(leeId));
	}
}
