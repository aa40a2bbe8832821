/*
 * Holds two stateless helpers. One checks the type of the active network. The other streams each
 * zip entry to a file under a target folder and reports success as a boolean instead of throwing.
 */
package com.almero.app.skyapplike.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util {

	/**
	 * True when the active network is connected and is a mobile one.
	 */
	public static boolean isMobileNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service the check reports no mobile network.
		if (cm == null) {
			return false;
		}
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A connected Wi-Fi network gives false, because only TYPE_MOBILE counts.
		return networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Extracts every entry of the zip file under destDir, folders included.
	 *
	 * @param entryCharset the charset of the entry names; null reads them as UTF-8
	 * @return true when every entry was extracted
	 */
	public static boolean unZipFile(String zipPath, String destDir, String entryCharset) {
		ZipInputStream zip = null;
		try {
			Charset charset = Charset.forName(entryCharset == null ? "UTF-8" : entryCharset);
			zip = new ZipInputStream(new FileInputStream(zipPath), charset);
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zip.getNextEntry()) != null) {
				// Entry names are joined onto destDir as they are, so "a/b.txt" lands in
				// destDir/a/b.txt.
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives may leave out folder entries, so each file's parent folders are made
				// here before it is written.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				int size;
				// read returns -1 at the end of the current entry, not at the end of the archive,
				// so this loop copies exactly one file.
				while ((size = zip.read(buffer)) != -1) {
					out.write(buffer, 0, size);
				}
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("unZipFile " + zipPath + " : " + e);
			// An IOException part way through stops extraction, and the files already written stay
			// in place.
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
