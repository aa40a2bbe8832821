package com.almero.app.skyapplike;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 7: the profile photo, from the gallery or the camera through the crop to the page.
 */
public class ProfilePhotoTest extends AppTest {

	private ProfilePhotoActivity pick(SkyAppCrossActivity screen, String source) throws Exception {
		screen.nativeCall.setProfilePhoto(source);
		return Host.nextActivity();
	}

	private void answer(ProfilePhotoActivity photo, int resultCode, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		shadowOf(photo).receiveResult(request.intent, resultCode, data);
	}

	private void crop(ProfilePhotoActivity photo, Uri expected) {
		ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", request.intent.getAction());
		assertEquals(expected, request.intent.getData());
		assertEquals(240, request.intent.getIntExtra("outputX", 0));
		assertEquals(240, request.intent.getIntExtra("outputY", 0));
		shadowOf(photo).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
	}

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

		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(photo).peekNextStartedActivityForResult().intent.getAction());
		answer(photo, Activity.RESULT_OK, new Intent().setData(picked));
		crop(photo, picked);

		assertPhotoReachesThePage(screen, photo);
	}

	@Test
	public void photoFromTheCamera() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		ProfilePhotoActivity photo = pick(screen, "camera");
		Intent capture = shadowOf(photo).peekNextStartedActivityForResult().intent;

		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		answer(photo, Activity.RESULT_OK, null);
		crop(photo, Uri.fromFile(new File(app.getExternalFilesDir(null), "appcross_profile.jpg")));

		assertPhotoReachesThePage(screen, photo);
	}

	@Test
	public void cancelAtAnyStepLeavesNoPath() throws Exception {
		SkyAppCrossActivity screen = mainScreen(new Intent());
		ProfilePhotoActivity photo = pick(screen, "gallery");
		answer(photo, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());

		screen.nativeCall.setInitcomplete("N");
		photo = pick(screen, "camera");
		answer(photo, Activity.RESULT_OK, null);
		answer(photo, Activity.RESULT_CANCELED, null);
		assertTrue(photo.isFinishing());

		assertNull(SkyAppCrossActivity.profileImagePath);
	}
}
