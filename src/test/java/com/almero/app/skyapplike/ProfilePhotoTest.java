/*
 * Follows a profile photo from the bridge's setProfilePhoto through ProfilePhotoActivity: the
 * gallery or camera request, a 240 by 240 crop request, and the thumbnail written to the cache,
 * whose path is left in the static SkyAppCrossActivity.profileImagePath. The main screen passes
 * that path to the page on its next resume and then clears it. Replies are given by taking the
 * activity's next request for a result and answering it, so the helpers consume requests in the
 * order the activity made them.
 */
package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import host.Host;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The profile photo, from the gallery or the camera through the crop to the page.
 */
public class ProfilePhotoTest extends AppTest {

	/**
	 * Asks the bridge for a photo from the named source and returns the ProfilePhotoActivity it
	 * started.
	 */
	private ProfilePhotoActivity pick(SkyAppCrossActivity screen, String source) throws Exception {
		screen.nativeCall.setProfilePhoto(source);
		return Host.nextActivity();
	}

	/**
	 * Answers the next pending request with the given code and data; if no request is pending,
	 * request is null and this fails.
	 */
	private void answer(ProfilePhotoActivity photo, int resultCode, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		shadowOf(photo).receiveResult(request.intent, resultCode, data);
	}

	/**
	 * Checks that the request after the pick is a crop of the expected image to 240 by 240, then
	 * answers it with a bitmap of that size in the "data" extra.
	 */
	private void crop(ProfilePhotoActivity photo, Uri expected) {
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", request.intent.getAction());
		assertEquals(expected, request.intent.getData());
		assertEquals(240, request.intent.getIntExtra("outputX", 0));
		assertEquals(240, request.intent.getIntExtra("outputY", 0));
		shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * After the crop the activity finishes and a non-empty THUMB_ file is in the cache; one pause
	 * and resume of the main screen hands the path to onSkyAppResume and clears the static, so it
	 * is sent only once.
	 */
	private void assertPhotoReachesThePage(SkyAppCrossActivity screen, ProfilePhotoActivity photo) {
		assertTrue(photo.isFinishing());
		String path = SkyAppCrossActivity.profileImagePath;
		assertTrue(path, path.startsWith("/data/data/com.almero.app.skyapplike/cache/THUMB_"));
		assertTrue(new File(path).length() > 0);

		controller.pause().resume();
		assertEquals("javascript:setTimeout(\"onSkyAppResume('" + path + "')\",10)", lastUrl(screen));
		assertNull(SkyAppCrossActivity.profileImagePath);
	}

	@Test
	public void photoFromTheGallery() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		ProfilePhotoActivity photo = pick(screen, "gallery");
		Uri picked = Uri.parse("content://media/external/images/media/7");

		// peek leaves the request in place for answer to take.
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(photo).peekNextStartedActivityForResult().intent.getAction());
		answer(photo, Activity.RESULT_OK, new Intent().setData(picked));
		crop(photo, picked);

		assertPhotoReachesThePage(screen, photo);
	}

	@Test
	public void photoFromTheCamera() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		ProfilePhotoActivity photo = pick(screen, "camera");
		// Peeked, not taken, so answer below still finds it.
		Intent capture = shadowOf(photo).peekNextStartedActivityForResult().intent;

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The camera writes to the file named in EXTRA_OUTPUT, so its result has no data, and the
		// crop then works on appcross_profile.jpg in the external files directory.
		answer(photo, Activity.RESULT_OK, null);
		crop(photo, Uri.fromFile(new File(app.getExternalFilesDir(null), "appcross_profile.jpg")));

		assertPhotoReachesThePage(screen, photo);
	}

	@Test
	public void recreatedWhileTheCameraIsOpenTakesItsResult() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		screen.nativeCall.setProfilePhoto("camera");
		ActivityController<ProfilePhotoActivity> photoController =
				Robolectric.buildActivity(ProfilePhotoActivity.class, nextStarted()).setup();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photoController.get()).getNextStartedActivityForResult().intent.getAction());
		// recreate builds a new instance, which must not open the camera a second time; the loop
		// checks every request that instance made.
		photoController.recreate();
		ProfilePhotoActivity photo = photoController.get();

		// no second camera, and the capture goes on to the crop
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(photo).getNextStartedActivityForResult()) != null) {
			assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		}
		// Called directly, as the system would deliver the camera's result to the recreated
		// instance.
		photo.onActivityResult(0, Activity.RESULT_OK, null);
		crop(photo, Uri.fromFile(new File(app.getExternalFilesDir(null), "appcross_profile.jpg")));
		assertPhotoReachesThePage(screen, photo);
	}

	@Test
	public void noFileToCropIntoEndsAtTheFirstResult() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		// With the cache directory moved away there is nowhere to create the crop file, so the
		// activity shows dlg_unable_create_file straight away.
		assertTrue(app.getCacheDir().renameTo(new File(app.getDataDir(), "cache.moved")));
		ProfilePhotoActivity photo = pick(screen, "gallery");
		assertEquals(app.getString(R.string.dlg_unable_create_file),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The pick's result then finishes the activity without a crop, and no path is set.
		answer(photo, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(photo.isFinishing());
		assertNull(SkyAppCrossActivity.profileImagePath);
	}

	@Test
	public void cancelAtAnyStepLeavesNoPath() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		ProfilePhotoActivity photo = pick(screen, "gallery");
		// Cancelling the pick finishes the activity at once.
		answer(photo, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());

		screen.nativeCall.setInitcomplete("N");
		photo = pick(screen, "camera");
		// For the camera the capture succeeds and the crop is cancelled, which also finishes the
		// activity without a path.
		answer(photo, Activity.RESULT_OK, null);
		answer(photo, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());

		assertNull(SkyAppCrossActivity.profileImagePath);
	}
}
