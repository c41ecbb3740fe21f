/*
 * Checks the UnityBridge calls that open web pages, save images to the gallery and report device
 * facts. Each page request starts WebViewActivity with a KEY_URL, which the test loads and
 * compares. Image saving runs against a media-store provider that the test registers. Changes to
 * locale and screen size drive the country, language and tablet answers.
 */
package com.cc.git;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebAndDeviceTest extends GameTestBase {
	// The device's media store: every image row has the test's file as its DATA column; scans are kept.
	public static class MediaProvider extends ContentProvider {
		/**
		 * Path returned as DATA by every query; it must be set before any query runs.
		 */
		File file;
		/**
		 * Argument of the last call(), which the test compares with the saved file's path; null
		 * until such a call.
		 */
		String scanned;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert gives row 1 under the given URI, the row the test registers its output
			// stream for.
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// One row, whatever the URI, projection or selection.
			cursor.addRow(new Object[] {file.getPath()});
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			return new Bundle();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private String nextWebPage() {
		// Runs the started intent as WebViewActivity and checks that its WebView, the only child
		// of the content view, loaded exactly the KEY_URL extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(intent.getStringExtra("KEY_URL"), shadowOf(webView).getLastLoadedUrl());
		return intent.getStringExtra("KEY_URL");
	}

	@Test
	public void payPalCustomerServiceAndTroubleShootPages() throws Exception {
		startServerAndBilling();
		UnityBridge.initWithServer(activity, server.url());
		waitFor(() -> sent("GetPurchasPrice") != null);
		// Stored directly, so the purchase URL carries memberId=m9 without initBilling.
		activity.getSharedPreferences("ConnectUnityToAndroid", 0).edit().putString("member_id", "m9").commit();
		UnityBridge.purchase(activity, 2, "5", "gems", "PayPal");
		String page = nextWebPage();
		// The URL lists level 5, memberId, rechargeChannel, then rechargeProject gems_2 with
		// activityId 0, the product info and the default language en.
		assertTrue(page, page.startsWith(server.url() + "/api/paypal-payment?level=5&memberId=m9&rechargeChannel=PayPal&"));
		assertTrue(page, page.contains("&rechargeProject=gems_2&activityId=0&") && page.endsWith("&productInfo=gems&lang=en"));
		UnityBridge.purchaseWithLevel(activity, 4, "6", "gems", "PayPal");
		page = nextWebPage();
		// purchaseWithLevel sends level 6, gems_12 and activity 4.
		assertTrue(page, page.contains("?level=6&") && page.contains("&rechargeProject=gems_12&activityId=4&"));

		// initBilling stores member m1, which the troubleshooting URL then includes.
		UnityBridge.initBilling(activity, "m1", "3", server.url(), true);
		UnityBridge.openCustomerService(activity);
		assertEquals(server.url() + "/client?lang=en", nextWebPage());
		// With Locale.CHINA the lang parameter becomes cn.
		activity.getResources().getConfiguration().setLocale(Locale.CHINA);
		UnityBridge.openTroubleShoot(activity);
		assertEquals(server.url() + "/client/trouble-shoot?lang=cn&member_id=m1", nextWebPage());
	}

	@Test
	public void savedImageIsScannedAtItsDataColumnPath() throws Exception {
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		media.file = new File(activity.getFilesDir(), "gallery.jpg");
		UnityBridge.saveImageToGallery(activity, writeImage().getPath());
		// Writes to row 1 reach media.file only from here on, so only the second save can fill it.
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new FileOutputStream(media.file));
		UnityBridge.saveImageToGallery(activity, writeImage().getPath());
		waitFor(() -> media.scanned != null);
		// The scan is asked for the canonical path of the DATA file, and that file has received
		// bytes.
		assertEquals(media.file.getCanonicalPath(), media.scanned);
		assertTrue(media.file.length() > 0);
		// A null URI gives null; a URI that no provider serves throws IllegalArgumentException.
		assertNull(UnityBridge.getRealPathFromUri(activity, null));
		assertThrows(IllegalArgumentException.class, () -> UnityBridge.getRealPathFromUri(activity, Uri.parse("content://nowhere/1")));
	}

	@Test
	public void deviceFacts() {
		assertEquals("1.0.0", UnityBridge.getAppVersion(activity));
		UnityBridge.sendFeedbackEmail(activity);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The email intent comes wrapped in a chooser and is read back from its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] {"feedback@support.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		UnityBridge.openStorePage(activity);
		assertEquals(Uri.parse("market://details?id=com.wonderful.island"), shadowOf(activity).getNextStartedActivity().getData());

		Configuration configuration = activity.getResources().getConfiguration();
		configuration.setLocale(Locale.CHINA);
		// Country and language come from the configuration locale, so Locale.CHINA gives CN and
		// zh.
		assertEquals("CN", UnityBridge.getCountryCode(activity));
		assertEquals("zh", UnityBridge.getLanguageCode(activity));
		assertFalse(UnityBridge.isTablet(activity));
		// The default screen size counts as a phone; setting the layout to SCREENLAYOUT_SIZE_LARGE
		// makes isTablet true.
		configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		assertTrue(UnityBridge.isTablet(activity));
	}
}
