/*
 * Gets a profile photo from the camera or a gallery picker, crops it to a square bitmap and saves
 * it through BitmapCache. onCreate starts the picker chosen by EXTRA_SOURCE_LOCATION and creates
 * the file for the result. onActivityResult passes the camera or gallery image to a crop request,
 * then writes the cropped bitmap to resultFile and publishes its path in
 * SkyAppCrossActivity.profileImagePath. The camera result is read from cameraUri rather than from
 * the returned intent, so cameraUri is saved across recreation.
 */
package com.almero.app.skyapplike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.almero.app.skyapplike.util.BitmapCache;
import com.almero.app.skyapplike.util.Log;

import java.io.File;

public class ProfilePhotoActivity extends Activity {

	/**
	 * Only the exact, case-sensitive value "gallery" opens the content picker; any other value, or
	 * no extra, opens the camera.
	 */
	public static final String EXTRA_SOURCE_LOCATION = "com.almero.app.skyapplike.EXTRA_SOURCE_LOCATION";
	
	private final static String TAG = ProfilePhotoActivity.class.getSimpleName();

	private static final int DLG_UNABLE_CREATE_FILE = 0x012d;
	/**
	 * Null when the image file could not be created; onActivityResult then finishes instead of
	 * cropping.
	 */
	protected File resultFile;
	/**
	 * Set only on the camera path; it is the file the camera writes to and the source handed to
	 * the crop step.
	 */
	private Uri cameraUri;

	private final static int REQ_IMAGE_SOURCE_CAMERA = 0x00;
	private final static int REQ_IMAGE_SOURCE_GALLERY = 0x01;
	private final static int REQ_RESULT_IMAGE_CROP = 0x02;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String loc = getIntent().getStringExtra(EXTRA_SOURCE_LOCATION);

		// The picker is started before resultFile is created. If creation fails, the dialog offers
		// only a button that finishes the activity, and any result finishes it too.
		setContentView();
		// recreated while the picker is open: its result comes to this instance
		if (savedInstanceState == null) {
			redirectIntentToGetImage(loc);
		} else {
			// Restores the camera output location so the camera result can still be cropped.
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}

		// Create temp file to crop the new image from source.
		resultFile = BitmapCache.getInstance().createProfileImageFile(Prefs.getUserNo(this));

		// resultFile is created again on every onCreate, recreation included, named from the
		// stored user number, which is empty when none is stored.
		if (resultFile == null) {
			showDialog(DLG_UNABLE_CREATE_FILE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}

	/**
	 * This no-argument overload sets a black ImageView as the only content while the pickers run.
	 */
	private void setContentView() {
		ImageView iv = new ImageView(this);
		iv.setBackgroundColor(Color.BLACK);

		setContentView(iv);
	}

	private void redirectIntentToGetImage(String location) {
		
		if("gallery".equals(location)) {
			
			// Open Gallery
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, REQ_IMAGE_SOURCE_GALLERY);
		}
		else {

			// Camera 
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A fixed file name in the app's external files directory, so each capture replaces
			// the previous one.
			cameraUri = Uri.fromFile(new File( getExternalFilesDir(null) + "/appcross_profile.jpg"));
			Log.i("RESULT FILE >> " + cameraUri);
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQ_IMAGE_SOURCE_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i("onActivityResult - requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);

		// A cancel or failure from any of the three requests ends the activity, as does a result
		// with no file to crop into.
		if (resultCode != Activity.RESULT_OK || resultFile == null) {
			finish();
			return;
		}

		switch (requestCode) {
		case REQ_IMAGE_SOURCE_CAMERA:
			Log.i("REQ_IMAGE_SOURCE_CAMERA");
			if (cameraUri != null && cameraUri.toString().length() != 0) {
				intentToCropImage(cameraUri);
			} else {
				Toast.makeText(this, R.string.toast_not_valid_uri, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQ_IMAGE_SOURCE_GALLERY:
			Log.i("REQ_IMAGE_SOURCE_GALLERY");
			// The gallery picker returns the chosen image as the result intent's data URI.
			Uri selectedImage = data.getData();
			if (selectedImage != null && selectedImage.toString().length() != 0) {
				intentToCropImage(selectedImage);
			} else {
				Toast.makeText(this, R.string.toast_not_valid_uri, Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case REQ_RESULT_IMAGE_CROP:
			Log.i("REQ_RESULT_IMAGE_CROP");
			// The crop was asked for with return-data, so the result arrives as a bitmap under the
			// "data" extra.
			Bundle extras = data.getExtras();
			Bitmap cropImage = extras.getParcelable("data");
			
			if (cropImage == null) {
				Toast.makeText(this, R.string.toast_not_valid_uri, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			// The bitmap goes to resultFile through the cache, and the static path lets another
			// screen pick up the new photo.
			BitmapCache.getInstance().insert(resultFile, cropImage);
			SkyAppCrossActivity.profileImagePath = resultFile.getAbsolutePath();
			finish();
			break;
		// Unknown request codes are only logged and leave the activity open.
		default:
			Log.i("CODE:" + requestCode);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
	
		switch (id) {
		case DLG_UNABLE_CREATE_FILE:
			alertDialog = new AlertDialog.Builder(this).setPositiveButton(R.string.dlg_submit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setMessage(R.string.dlg_unable_create_file).create();
			break;
		}

		// Returns null for any id other than DLG_UNABLE_CREATE_FILE.
		return alertDialog;
	}

	/**
	 * Sends the image to an activity handling the crop action, asking for a 1:1 frame scaled to
	 * 240 by 240 pixels.
	 */
	private void intentToCropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");

		// aspectX aspectY : Crop frame ratio
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY : Crop result image size
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);

		// return-data
		// true: Return the value as bitmap via extra data.
		// (Small sized image)
		intent.putExtra("return-data", true);
		// setFlags replaces all flags with NO_HISTORY, so the crop screen is not kept in the back
		// stack after it returns.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(intent, REQ_RESULT_IMAGE_CROP);
	}
}
