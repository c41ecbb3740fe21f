/*
 * Bridges a Unity game to Android services through static methods that Unity calls; results go
 * back as messages to the "APCallBack" object. Shared static state (current activity, server URL,
 * member id, level, product and SKU lists, billing helper and ready flag, signed-in Google
 * account) ties the flows together. Billing first fetches a public key from the server and sets up
 * IabHelper once, then runs a deferred action: query owned purchases, launch a purchase, or query
 * prices. Each finished purchase is reported to the server and then consumed. Leaderboard and
 * player calls try a silent sign-in first; if that fails, the host must pass the interactive
 * sign-in result to onGoogleSignInResult.
 */
package com.cc.git;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.cc.git.util.IabHelper;
import com.cc.git.util.IabResult;
import com.cc.git.util.Inventory;
import com.cc.git.util.Purchase;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.unity3d.player.UnityPlayer;
import com.wonderful.island.R;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so only one activity, account and billing session exist at a time. Each
 * entry point overwrites activity, and later asynchronous callbacks read that shared value.
 */
public class UnityBridge {
	/**
	 * Set by most entry points, so asynchronous callbacks use whichever activity was stored last,
	 * which may not be the one that started them.
	 */
	public static Activity activity = null;
	/**
	 * Sent to the server by verifyPurchase as environment "0" when true and "1" when false.
	 */
	private static boolean isProduction = true;
    /**
     * Empty until initBilling runs. openPayPal and verifyPurchase fall back to the copy saved in
     * shared preferences when it is empty.
     */
    private static String memberId = "";
	/**
	 * Kept static so the anonymous client in saveImageToGallery can reach the connection to scan
	 * and then disconnect. A second save replaces both fields.
	 */
	private static MediaScannerConnection mediaScanner = null;
	private static MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = null;
	/**
	 * Recreated by each login and share call, so only the most recent flow's callback is
	 * registered on the current manager.
	 */
	public static CallbackManager callbackManager;

	// Billing
	public static IabHelper billingHelper;
	/**
	 * Filled by setupBilling from the server response, then passed to the IabHelper constructor.
	 */
	public static String publicKey = "";
	/**
	 * skuList and productList are built in the same loop in loadProductList, so skuList index i
	 * names the product at productList index i. priceQueryListener depends on that alignment.
	 */
	private static List<String> skuList;
	private static List<ProductInfo> productList;
	/**
	 * SKU of the product being bought. Both the store purchase flow and the PayPal URL read it.
	 */
	private static String productSku = "";
	/**
	 * purchase resets this to "0" and purchaseWithLevel sets it to the activity index. It is sent
	 * in the PayPal URL and in the verification request.
	 */
	private static String activityId = "0";
	private static String level = "0";
	private static String serverUrl = "";
	/**
	 * Tokens passed to setupBilling that choose which billing call runs once setup completes.
	 */
	private static String enterGameAction = "EnterGame";
	private static String buyAction = "Buy";
	private static String getBuyPriceAction = "GetBuyPrice";

	/**
	 * Null until a silent or interactive sign-in succeeds. While it is null, score and player
	 * calls start a sign-in first.
	 */
	private static GoogleSignInAccount googleAccount;

	private static String getGameUserInfoAction = "GetGameUserInfo";
	private static String reportScoreAction = "ReportScore";
	/**
	 * Action and score saved when silent sign-in fails, so onGoogleSignInResult can replay them
	 * after the sign-in activity returns.
	 */
	private static String pendingAction;
	private static int pendingScore;

	/**
	 * Returns the package's versionName, or an empty string if the lookup throws.
	 */
	public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
            		context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
	
	/**
	 * Opens a chooser for a send intent with empty subject and body. The message/rfc822 type
	 * limits the choices to mail apps.
	 */
	public static void sendFeedbackEmail(Context context){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL,  new String[]{"feedback@support.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		intent.putExtra(Intent.EXTRA_TEXT, "");
		context.startActivity(Intent.createChooser(intent, "Select email application."));
	}

	/**
	 * Opens the store listing for this package through a market URI. If no app can handle it, the
	 * exception is only printed.
	 */
	public static void openStorePage(Context context){
		try {
		    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Holds one product's id and type from the server list, plus the price, description and
	 * currency that priceQueryListener fills in later.
	 */
	static class ProductInfo {
		private String productId, type, price, description, currencyCode;

		public String getCurrencyCode() {
			return currencyCode;
		}

		public void setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}
	}

	// facebook login
	public static void loginWithFacebook(Context context) {
		// A fresh manager replaces the one used by any earlier login or share flow.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					onLoginSuccess(loginResult);
				}

				// Requests the current user's id, name, email and large picture. Only a non-null
				// JSON body is forwarded to Unity, so a failed request sends nothing.
				public void onLoginSuccess(LoginResult loginResult) {
					Bundle params = new Bundle();
					params.putString("fields", "id,name,email,picture.type(large)");

					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me", params,
						HttpMethod.GET, new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							JSONObject object = response.getJSONObject();
							if (object != null) {
								UnityPlayer.UnitySendMessage("APCallBack","facebookLoadCallBack", object.toString());
							}
						}
					});
					request.executeAsync();
				}

				@Override
				public void onCancel() {
					Log.d("Login", "onCancel");
				}

				@Override
				public void onError(FacebookException exception) {
					// On an authorization error with a cached token, logs out so the current token
					// is cleared. In every error case the exception text goes to Unity.
					if (exception instanceof FacebookAuthorizationException) {
						if (AccessToken.getCurrentAccessToken() != null) {
							LoginManager.getInstance().logOut();
						}
					}
					UnityPlayer.UnitySendMessage("APCallBack","facebookLoginFailed", exception.toString());
				}
			});

		// Sets audience and login behavior to their own current values, which leaves both
		// unchanged.
		LoginManager instance = LoginManager.getInstance();
		instance.setDefaultAudience(instance.getDefaultAudience());
		instance.setLoginBehavior(instance.getLoginBehavior());

		// The context must be an Activity, because it is cast before login starts.
		LoginManager.getInstance().logInWithReadPermissions((Activity) context,
				Arrays.asList("email", "public_profile", "user_friends"));
	}

	/**
	 * Fetches the friends edge of the given user id with the current token. As with login, nothing
	 * reaches Unity when the response has no JSON body.
	 */
	public static void loadFacebookFriends(Context context, String userId) {
		Bundle params = new Bundle();
		params.putString("fields", "uid,name,email,picture.type(large)");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + userId + "/friends", params,
				HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				JSONObject object = response.getJSONObject();
				if (object != null) {
					UnityPlayer.UnitySendMessage("APCallBack","FaceBookFriendListCallBack", object.toString());
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * redirect=false makes the picture edge return JSON that describes the image rather than the
	 * image bytes. That JSON is passed to Unity as a string.
	 */
	public static void updateFacebookHeadUrl(final Context context) {
		Bundle params = new Bundle();
		params.putBoolean("redirect", false);
		params.putString("fields", "id,name,email,picture.type(large)");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
				"/me/picture", params, HttpMethod.GET,
				new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						if (response.getJSONObject() != null)
							UnityPlayer.UnitySendMessage("APCallBack","UpdateFaceBookHeadUrl", response.getJSONObject().toString());
					}
				});
		request.executeAsync();
	}

	// Facebook share
	public static void shareLinkToFacebook(Activity activity) {

		// Cancel and error both report FacebookShareFailed. Success sends "hasReward", unlike the
		// photo share, which sends an empty payload.
		FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onCancel() {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareFailed","");
				Log.d("onCancel", "onCancel");
			}

			@Override
			public void onError(FacebookException e) {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareFailed","");
			}

			@Override
			public void onSuccess(Sharer.Result result) {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareCallBack","hasReward");
			}
		};

		callbackManager = CallbackManager.Factory.create();

		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(callbackManager, shareCallback);

		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		builder.setContentUrl(Uri
				.parse("https://play.google.com/store/apps/details?id=com.wonderful.island"));

		ShareLinkContent content = builder.build();
		// If the dialog cannot show link content, nothing is shown and no callback reaches Unity.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			shareDialog.show(content);
		}
	}

	public static void sharePhotoToFacebook(Activity activity, String fileName) {

		FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
			@Override
			public void onCancel() {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareFailed", "");
				Log.d("onCancel", "onCancel");
			}

			@Override
			public void onError(FacebookException e) {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareFailed", "");
			}

			@Override
			public void onSuccess(Sharer.Result result) {
				UnityPlayer.UnitySendMessage("APCallBack", "FacebookShareCallBack", "");
			}
		};

		callbackManager = CallbackManager.Factory.create();

		ShareDialog shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(callbackManager, shareCallback);

		// Decodes the image at the given path. The dialog is shown only when photo sharing is
		// supported; otherwise Unity gets no callback.
		Bitmap image = BitmapFactory.decodeFile(fileName);
		SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

		if (ShareDialog.canShow(SharePhotoContent.class)) {
			shareDialog.show(content);
		}
	}

	/**
	 * Inserts the decoded image into the media store and resolves the returned content URI to a
	 * file path. It then connects a media scanner that scans that path and disconnects when the
	 * scan finishes. Returns silently if the insert gives no URI.
	 */
	public static void saveImageToGallery(final Activity activity, final String fileName) {

		Bitmap image = BitmapFactory.decodeFile(fileName);
		String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, "title", "description");
		if (null == url)
			return;

		final String filePath = UnityBridge.getRealPathFromUri(activity, Uri.parse(url));

		mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// Scanning can only start once the connection is established, so it runs in this
				// callback rather than right after connect().
				UnityBridge.mediaScanner.scanFile(filePath, "image/*");

			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				// Disconnecting here releases the connection after its single scan.
				UnityBridge.mediaScanner.disconnect();
			}
		};

		mediaScanner = new MediaScannerConnection(activity, mediaScannerClient);
		mediaScanner.connect();
	}

	/**
	 * Queries the URI and returns its DATA column only when exactly one row comes back. Zero or
	 * several rows give null, a null URI gives null, and a null cursor throws
	 * IllegalArgumentException.
	 */
	public static String getRealPathFromUri(Context context, Uri contentUri) {
		if (null == contentUri)
			return null;

		String result = null;

		Cursor cursor = context.getContentResolver().query(contentUri, null,
				null, null, null);
		if (null == cursor)
			throw new IllegalArgumentException("Query on " + contentUri + " returns null result.");
		try {
			if ((cursor.getCount() == 1) && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				result = cursor.getString(column_index);
			}
		} finally {
			// Runs even if reading the column throws, so the cursor is always released.
			cursor.close();
		}
		return result;

	}

	/**
	 * Reads the country of the configuration locale, for example "CN" for zh_CN. The web-view
	 * openers lowercase it before comparing with "cn".
	 */
	public static String getCountryCode(Context context) {
		Locale defaultLocale = context.getResources().getConfiguration().locale;
		return defaultLocale.getCountry();
	}

	public static String getLanguageCode(Context context) {
		Locale defaultLocale = context.getResources().getConfiguration().locale;
		return defaultLocale.getLanguage();
	}

	/**
	 * Stores the activity and server URL before loading products, because loadProductList and any
	 * billing setup it triggers read both.
	 */
	public static void initWithServer(Activity activity, String server) {
		UnityBridge.activity = activity;
		serverUrl = server;
		loadProductList();
	}

	/**
	 * Records player and environment data and saves the member id so payment flows can recover it
	 * later. If billing is ready, it queries owned purchases now; otherwise it fetches the key and
	 * runs the same query after setup.
	 */
	public static void initBilling(Activity currentActivity, String memberId, String level, String server, boolean isPro) {
		try {
			UnityBridge.level = level;
			serverUrl = server;
			activity = currentActivity;
			UnityBridge.memberId = memberId;
			isProduction = isPro;
			SharedPreferences preferences = currentActivity.getSharedPreferences("ConnectUnityToAndroid", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("member_id", memberId);
			// commit writes synchronously, so the id is saved before this method continues to
			// billing.
			editor.commit();
			if (billingReady) {
				billingHelper.queryPurchasesAsync(inventoryListener);
			} else {
				setupBilling(currentActivity, enterGameAction);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries a silent Play Games sign-in. On success it stores the account and runs the requested
	 * action; an unknown action does nothing. On failure it saves the action and score and starts
	 * the interactive sign-in with request code 1001.
	 */
	public static void signInAndRun(final Activity currentActivity, final String action, final int score) {
		activity = currentActivity;
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();

		final GoogleSignInClient signInClient = GoogleSignIn.getClient(currentActivity, signInOptions);

		signInClient.silentSignIn().addOnCompleteListener(activity,
				new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(Task<GoogleSignInAccount> task) {
						if (task.isSuccessful()) {
							googleAccount = task.getResult();
							if (reportScoreAction.equals(action)) {
								submitScore2(activity, score);
							} else if (getGameUserInfoAction.equals(action)) {
								fetchGameCenterPlayer(activity);
							}
						} else {
							// Player will need to sign-in explicitly using via UI
							pendingAction = action;
							pendingScore = score;
							Intent intent = signInClient.getSignInIntent();
							activity.startActivityForResult(intent, 1001);
						}
					}
				});
	}

	/**
	 * Meant to receive the result of request 1001, though neither code is checked here. On success
	 * it stores the account and reruns signInAndRun with the saved action, which signs in silently
	 * again before acting.
	 */
	public static void onGoogleSignInResult(final int requestCode, final int resultCode, final Intent data)
	{
		GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

		if (result != null && result.isSuccess())
		{
			googleAccount = result.getSignInAccount();
			signInAndRun(activity, pendingAction, pendingScore);
		}
		else
		{
			Log.d("ConnectUnityToAndroid", "onError");
		}
	}

	/**
	 * Submits to the leaderboard whose id is in resources. With no account it signs in first; the
	 * score travels through sign-in and is submitted afterwards.
	 */
	public static void submitScore2(final Activity currentActivity, int score) {
		if (googleAccount == null) {
			signInAndRun(currentActivity, reportScoreAction, score);
		}
		else {
			Games.getLeaderboardsClient(currentActivity, googleAccount).submitScore(
					currentActivity.getString(R.string.leaderboard_id), score);
		}
	}
	
	/**
	 * Fetches the key from the server, then creates and starts IabHelper only if billing is not
	 * yet ready. When setup finishes, the action runs: enterGameAction queries purchases,
	 * buyAction launches the purchase of productSku, getBuyPriceAction queries details for
	 * skuList.
	 */
	public static void setupBilling(final Activity currentActivity, final String action) {
		activity = currentActivity;
		final String key_url = serverUrl + "/api/public-key";
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		client.post(key_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (response != null) {
					String result = new String(response);
					// Strip the two wrapping characters on each side of the key
					publicKey = result.substring(2, result.length() - 2);
					// If an earlier setup already completed, no second helper is built and the
					// requested action is not run by this call.
					if (!billingReady) {
						billingHelper = new IabHelper(currentActivity, publicKey);

						billingHelper.enableDebugLogging(true);

						billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							@Override
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									Log.d("ConnectUnityToAndroid", "Problem setting up In-app Billing: " + result);
								}
								try {
									// Set even when setup reported failure, and before the action,
									// so later calls go straight to the helper instead of fetching
									// the key again.
									billingReady = true;
									if (enterGameAction.equals(action)) {
										billingHelper.queryPurchasesAsync(inventoryListener);
									} else if (buyAction.equals(action)) {
										// Request code 10002 tags the purchase result, and
										// memberId is passed as the extra payload string.
										billingHelper.launchPurchaseFlow(currentActivity, productSku, 10002, purchaseFinishedListener, memberId);
									} else if (getBuyPriceAction.equals(action)) {
										billingHelper.queryInventoryAsync(true, skuList, skuList, priceQueryListener);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				Log.d("ConnectUnityToAndroid", "onFailure");
			}
		});
	}

    /**
     * Becomes true only inside the setup-finished callback and is never reset in this class.
     */
    private static boolean billingReady = false;

	/**
	 * Sends the signed-in player's display name to Unity, signing in first when no account is
	 * held. The client is built with the stored activity, not the argument.
	 */
	public static void fetchGameCenterPlayer(final Activity currentActivity) {
		if (googleAccount == null) {
			signInAndRun(currentActivity, getGameUserInfoAction, 0);
		} else {
			Games.getPlayersClient(activity, googleAccount).getCurrentPlayer()
					.addOnSuccessListener(new OnSuccessListener<Player>() {
						@Override
						public void onSuccess(Player player) {
							onPlayerLoaded(player);
						}

						public void onPlayerLoaded(Player player) {
							String playerName = player.getName();
							UnityPlayer.UnitySendMessage("APCallBack", "gameCenterLoadCallBack", playerName);
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Log.d("ConnectUnityToAndroid", "OnFailure");
						}
					});
		}
	}

	/**
	 * priceTag indexes productList, so the product list must have loaded first. The chosen SKU is
	 * used by both the PayPal page and the store flow. activityId is reset to "0" so a value left
	 * by purchaseWithLevel is not reported.
	 */
	public static void purchase(final Activity currentActivity, final int priceTag, final String level, final String productInfo, final String rechargeChannel) {
		UnityBridge.level = level;
		activity = currentActivity;
		activityId = "0";
		productSku = productList.get(priceTag).getProductId();

		// Any channel other than "PayPal" goes through Play billing.
		if ("PayPal".equals(rechargeChannel)) {
			openPayPal(currentActivity, priceTag, productInfo);
		} else {
			if (billingReady) {
				try {
					billingHelper.launchPurchaseFlow(activity, productSku, 10002, purchaseFinishedListener, memberId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// When billing is not ready, the purchase waits for key fetch and setup, which
				// then launches it with the stored productSku.
				setupBilling(currentActivity, buyAction);
			}
		}
	}

	/**
	 * Same flow as purchase, but always buys the product at index 12 of productList and tags the
	 * purchase with the given activity index.
	 */
	public static void purchaseWithLevel(final Activity currentActivity, final int activityIndex, final String level, final String productInfo, final String rechargeChannel) {
		UnityBridge.level = level;
		activity = currentActivity;
		productSku = productList.get(12).getProductId();
		activityId = String.valueOf(activityIndex);

		if ("PayPal".equals(rechargeChannel)) {
			openPayPal(currentActivity, 12, productInfo);
		} else {
			if (billingReady) {
				try {
					billingHelper.launchPurchaseFlow(activity, productSku, 10002, purchaseFinishedListener, memberId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setupBilling(currentActivity, buyAction);
			}
		}
	}

	/**
	 * Opens the in-app web view on the server's client page. lang is "cn" when the country code is
	 * CN in any letter case, and "en" otherwise.
	 */
	public static void openCustomerService(Activity currentActivity) {
		activity = currentActivity;

		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		String language = getCountryCode(activity).toLowerCase().equals("cn") ? "cn" : "en";
		String key_url = serverUrl + "/client?lang=" + language;
		intent.putExtra("KEY_URL", key_url);
		activity.startActivity(intent);
		
	}

	/**
	 * Builds a query string of player, device and product details and opens the server's payment
	 * endpoint in the web view. The product comes from productSku as set by the caller.
	 */
	public static void openPayPal(Activity currentActivity, final int priceTag, final String productInfo) {
		activity = currentActivity;

		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		String requestUrl = "";
        // Falls back to the saved id when the field is empty, for example when initBilling has not
        // run in this process.
        String memberId = UnityBridge.memberId;
		if (memberId.length() < 1) {
			SharedPreferences preferences = activity.getSharedPreferences("ConnectUnityToAndroid", Context.MODE_PRIVATE);
			memberId = preferences.getString("member_id", "");
		}

        // system joins the OS release and device model with no separator, so release 13 and model
        // X1 give "13X1".
        requestUrl = "?level=" + level +
                "&memberId=" + memberId +
                "&rechargeChannel=PayPal" +
                "&version=" + getAppVersion(activity) +
                "&country=" + getCountryCode(activity) +
                "&device=" + (isTablet(activity) ? "pad" : "phone") +
                "&system=" + android.os.Build.VERSION.RELEASE
                + android.os.Build.MODEL +
				"&rechargeProject=" + productSku +
                "&activityId=" + activityId +
                "&effect=0&server=0&productInfo=" + productInfo +
                "&lang=" + getLanguageCode(currentActivity);

        String key_url = serverUrl + "/api/paypal-payment" + requestUrl;
		intent.putExtra("KEY_URL", key_url);
		activity.startActivity(intent);
		
	}

	/**
	 * Like openCustomerService, but adds the in-memory member id, which is empty if initBilling
	 * has not run.
	 */
	public static void openTroubleShoot(Activity currentActivity) {
		activity = currentActivity;
		Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
		String language = getCountryCode(activity).toLowerCase().equals("cn") ? "cn" : "en";
		String key_url = serverUrl + "/client/trouble-shoot?lang=" + language + "&member_id=" + memberId;
		intent.putExtra("KEY_URL", key_url);
		activity.startActivity(intent);
		
	}


	/**
	 * Reports the purchase with its token, order id, and player and device data to the server. It
	 * is consumed only after a successful response; on failure it stays unconsumed, so a later
	 * inventory query sends it again.
	 */
	static public void verifyPurchase(final Purchase purchase) {
		String key_url = serverUrl + "/api/recharge-data";

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
        String memberId = UnityBridge.memberId;
		if (memberId.length() < 1) {
			SharedPreferences preferences = activity.getSharedPreferences("ConnectUnityToAndroid", Context.MODE_PRIVATE);
			memberId = preferences.getString("member_id", "");
		}
		params.put("memberId", memberId);
		params.put("server", "0");
		params.put("environment", isProduction ? "0" : "1");
		params.put("level", level);
		params.put("productId", purchase.getSku());
		params.put("rechargeChannel", "googlePlayStore");
		params.put("rechargeProject", purchase.getSku());
		params.put("version", getAppVersion(activity));
		params.put("country", getCountryCode(activity));
		params.put("device", (isTablet(activity) ? "pad" : "phone"));
		params.put("system", android.os.Build.VERSION.RELEASE + android.os.Build.MODEL);
		params.put("activityId", activityId);
		params.put("systemType", "2");
		params.put("purchaseToken", purchase.getToken());
		params.put("packageName", activity.getPackageName());
		params.put("orderId", purchase.getOrderId());
		params.put("effect", "0");

		// A GET request, so all these parameters travel in the query string.
		client.get(key_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					//Consume purchase
					billingHelper.consumeAsync(purchase, consumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				Log.d("ConnectUnityToAndroid", "onFailure");
			}
		});
	}

	//Consume finished
	static IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Only logs the outcome. Unity hears nothing on either result, and nothing happens if
		// billingHelper is null.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (billingHelper != null) {
				if (result.isSuccess()) {
					Log.d("ConnectUnityToAndroid", "Consumption successful. Provisioning.");
				} else {
					Log.d("ConnectUnityToAndroid", "Error while consuming. Provisioning.");
				}
				Log.d("ConnectUnityToAndroid", "End consumption flow.");
			}
		}
	};

	//priceQueryListener
	static final IabHelper.QueryInventoryFinishedListener priceQueryListener =
			new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					if (result.isFailure()) {
					} else {
						List<String> priceList = new ArrayList<>();
						String price = "";
						if (skuList != null && productList != null) {
							//Success
							for (int i = 0; i < skuList.size(); i++) {
								String productId = skuList.get(i);
								ProductInfo productInfo = productList.get(i);
								productInfo.setProductId(productId);
								// Divides the micros by one million and keeps two decimals.
								// 1990000 micros gives "1.99"; 500000 gives ".50", because the
								// pattern has no integer digit.
								float unit = (float) (inventory.getSkuDetails(productId).getPriceAmountMicros() / 1000000.0);
								price = new DecimalFormat(".00").format(unit);
								productInfo.setPrice(price);
								productInfo.setDescription(inventory.getSkuDetails(productId).getDescription());
								productInfo.setCurrencyCode(inventory.getSkuDetails(productId).getPriceCurrencyCode());
								priceList.add(inventory.getSkuDetails(productId).getPrice());
							}
						}
						
						JSONObject jsonObject = new JSONObject();
						if (productList != null) {
							try {
								// Only the first product's currency is reported for the whole
								// list.
								jsonObject.put("currencyCode", productList.get(0).getCurrencyCode());
								JSONArray products = new JSONArray();
								for (int index = 0; index < productList.size(); index++) {
									ProductInfo productInfo = productList.get(index);
									JSONObject object = new JSONObject();
									object.put("price", "" + productInfo.getPrice());
									object.put("description", productInfo.getDescription());
									products.put(index, object);
								}
								jsonObject.put("products", products);
							} catch (JSONException e) {
								e.printStackTrace();
								
							}
						}
						UnityPlayer.UnitySendMessage("APCallBack", "GetPurchasPrice", jsonObject.toString());
					}
					
				}
			};

	//queryInventoryFinishedListener
	static IabHelper.QueryInventoryFinishedListener inventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

					// Have we been disposed of in the meantime? If so, quit.
					if (billingHelper == null) return;

					if (result.isFailure()) {
						return;
					}

					List<Purchase> itemInfoList = inventory.getAllPurchases();
					for (int i = 0; i < itemInfoList.size(); i++) {
						Purchase purchase = itemInfoList.get(i);
						if (purchase != null) {
							verifyPurchase(purchase);
						}
					}
					Log.d("ConnectUnityToAndroid", "Initial inventory query finished; enabling main UI.");
					
				}
			};

	//PurchaseFinished
	static final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("APCallBack", "PurchaseFailed", "Error purchasing: " + result.getMessage());
				Log.d("ConnectUnityToAndroid", "Error purchasing: " + result);
				return;
			} else if (result.isSuccess()) {
				verifyPurchase(purchase);
			}
			
		}
	};

	/**
	 * Posts system_type 2 to the product endpoint. The reply must be a JSON object whose content
	 * string holds an array of groups, each with a type and a data array of ids, flattened in
	 * order: groups with data [p1,p2] and [p3] give skuList [p1,p2,p3].
	 */
	public static void loadProductList() {
		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		final String url = serverUrl + "/api/product-list";
		params.put("system_type", "2");
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				if (response != null) {
					String result = new String(response);
					List<String> list = new ArrayList<String>();
					try {
						JSONObject object = new JSONObject(result);
						// content is a string that is itself parsed as a JSON array.
						JSONArray array = new JSONArray(object.getString("content"));
						// Replaced before parsing finishes, so a JSONException partway through
						// leaves a partial productList while skuList keeps its old value.
						productList = new ArrayList<ProductInfo>();
						for (int i = 0; i < array.length(); i++) {
							object = array.getJSONObject(i);
							JSONArray data = object.getJSONArray("data");
							for (int j = 0; j < data.length(); j++) {
								ProductInfo productInfo = new ProductInfo();
								productInfo.setType(object.getString("type"));
								productInfo.setProductId(data.get(j).toString());
								list.add(data.get(j).toString());
								productList.add(productInfo);
							}
						}
						skuList = list;
						// If billing is ready, the price query runs now; otherwise setup runs
						// first and then queries skuList.
						if (billingReady) {
							billingHelper.queryInventoryAsync(true, list, list, priceQueryListener);
						} else {
							setupBilling(activity, getBuyPriceAction);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
					} catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
						
					}
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				Log.d("ConnectUnityToAndroid", "onFailure");
				
			}
		});
	}

	/**
	 * Counts large and xlarge screens as tablets by masking the size bits of screenLayout and
	 * comparing them with SIZE_LARGE.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

}
