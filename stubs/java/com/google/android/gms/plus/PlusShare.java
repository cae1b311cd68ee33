// Stand-in for Google+ PlusShare: the share Intent is a plain ACTION_SEND any share app can take.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND);

		/**
		 * The activity argument is ignored in this stub, unlike the Plus library's builder, which
		 * uses it.
		 */
		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri url) {
			mIntent.putExtra("com.google.android.apps.plus.CONTENT_URL", url.toString());
			return this;
		}

		public Builder setStream(Uri stream) {
			mIntent.putExtra(Intent.EXTRA_STREAM, stream).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return this;
		}

		public Intent getIntent() {
			return new Intent(mIntent);
		}
	}
}
