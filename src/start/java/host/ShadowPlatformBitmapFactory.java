/*
 * Puts a null check in front of both decodeStream forms and otherwise leaves decoding to
 * Robolectric's BitmapFactory shadow.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Decodes no stream at all as the platform does, giving null where Robolectric's BitmapFactory
 * throws.
 */
@Implements(BitmapFactory.class)
public class ShadowPlatformBitmapFactory extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeStream(InputStream is) {
		// A null stream returns null before Robolectric sees it; any other stream decodes just as
		// the parent shadow would.
		return is == null ? null : ShadowBitmapFactory.decodeStream(is);
	}

	@Implementation
	protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
		// The same guard, with padding and options passed through unchanged.
		return is == null ? null : ShadowBitmapFactory.decodeStream(is, outPadding, opts);
	}
}
