package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links: web and other URLs through ACTION_VIEW, intent: URIs as the intent they describe.
 */
public final class IntentUtils {

	private IntentUtils() {
	}

	public static boolean isIntentUri(String url) {
		// The match is case-sensitive: "INTENT:" is not treated as an intent URI.
		return url != null && url.startsWith("intent:");
	}

	/** Starts the intent that an intent: URI describes; false when it is malformed or nothing handles it. */
	public static boolean startBrowser(Context context, String url) {
		Intent intent;
		try {
			// URI_INTENT_SCHEME reads the intent: form that Intent.toUri writes.
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			return false;
		}
		// Checking first returns false where startActivity would throw ActivityNotFoundException.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/** Views the URL; throws ActivityNotFoundException when no app handles it. */
	public static void startIntent(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
