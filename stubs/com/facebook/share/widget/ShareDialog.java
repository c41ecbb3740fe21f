// Stand-in for Facebook's SDK (not rebuilt, no network): the share screen, started for result with the "link"
// or "photo"; its result (OK, OK with an "error", or cancelled) goes to the dialog's callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	public static final int REQUEST_CODE = 0xface + 1;
	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True for link and photo content whatever the device has, unlike the SDK, which checks
	 * whether a share screen is available.
	 */
	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
			if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
			} else if (data != null && data.hasExtra("error")) {
				callback.onError(new FacebookException(data.getStringExtra("error")));
			} else {
				callback.onSuccess(new Sharer.Result());
			}
		});
	}

	public void show(Object content) {
		Intent intent = new Intent("com.facebook.SHARE");
		if (content instanceof ShareLinkContent) {
			intent.putExtra("link", ((ShareLinkContent) content).contentUrl);
		} else {
			for (SharePhoto photo : ((SharePhotoContent) content).photos) {
				intent.putExtra("photo", photo.bitmap);
			}
		}
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
