// Stand-in for Facebook's SDK (not rebuilt, no network): a photo to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
	public Bitmap bitmap;

	public static class Builder {
		private final SharePhoto content = new SharePhoto();

		public Builder setBitmap(Bitmap bitmap) {
			content.bitmap = bitmap;
			return this;
		}

		public SharePhoto build() {
			return content;
		}
	}
}
