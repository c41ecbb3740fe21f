/*
 * Wraps the Play Store in-app billing service (API version 3) behind callback listeners.
 * startSetup binds the service and reports whether in-app billing is supported; later queries,
 * purchases and consumes all go through that bound binder. Inventory queries and consumes run one
 * at a time on a new thread, guarded by the shared asyncOperation name, and report back on the
 * main looper, which also frees the slot. A purchase starts the buy screen with a request code and
 * keeps its listener until handleActivityResult sees that code, so the host activity must forward
 * its results. An unconnected service and a nonzero RESPONSE_CODE both become RemoteExceptions,
 * which each caller turns into an IABHELPER_ERROR result.
 */
package com.cc.git.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR = -1001;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Holds the application context, not the context passed in; it binds the service and supplies
	 * the package name sent with every billing call.
	 */
	private final Context context;
	// Kept as given: the game server verifies purchases
	private final String publicKey;
	/**
	 * Set when the service connects and reset to null on disconnect; the other methods read it
	 * only through service().
	 */
	private IInAppBillingService service;
	private boolean debugLogging;
	/**
	 * Name of the running background operation, or null when none runs; set by runAsync and
	 * cleared on the main thread just before the result is delivered.
	 */
	private String asyncOperation;
	private int purchaseRequestCode;
	/**
	 * Together with purchaseRequestCode, this marks the purchase waiting for its activity result;
	 * while it is null, handleActivityResult ignores every result.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A binder that does not implement the interface leaves service null, so the call
				// below throws and the listener gets IABHELPER_ERROR.
				service = binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
				int response = IABHELPER_ERROR;
				try {
					// 3 is the billing API version, sent the same way with every call in this
					// class.
					response = service().isBillingSupported(3, context.getPackageName(), "inapp");
				} catch (RemoteException e) {
					Log.d("IabHelper", e.getMessage());
				}
				// Runs from onServiceConnected on the main thread; only a response of 0 counts as
				// success.
				listener.onIabSetupFinished(new IabResult(response, "Billing support: " + response));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on Android 5.0
		// and later.
		intent.setPackage("com.android.vending");
		// When bindService returns false, no connection callback follows, so the failure is
		// reported here at once.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
		}
	}

	private IInAppBillingService service() throws RemoteException {
		if (service == null) {
			throw new RemoteException("Billing service not connected.");
		}
		return service;
	}

	/**
	 * Turns a nonzero RESPONSE_CODE into a RemoteException, so callers handle service errors and
	 * rejections in one catch; a bundle without the key reads as 0 and passes.
	 */
	private static Bundle checked(Bundle bundle) throws RemoteException {
		int response = bundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new RemoteException("Error response: " + response);
		}
		return bundle;
	}

	/**
	 * A second call made before the first result is posted throws IabAsyncInProgressException and
	 * starts no thread.
	 */
	private void runAsync(String operation, Runnable work) throws IabAsyncInProgressException {
		if (asyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start " + operation + " while " + asyncOperation + " runs.");
		}
		asyncOperation = operation;
		if (debugLogging) {
			Log.d("IabHelper", "Starting async operation: " + operation);
		}
		new Thread(work).start();
	}

	private void reportOnMainThread(Runnable report) {
		// The slot is cleared before the listener runs, so the listener can start the next async
		// operation itself.
		new Handler(Looper.getMainLooper()).post(() -> {
			asyncOperation = null;
			report.run();
		});
	}

	public void queryPurchasesAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Reads owned in-app purchases only and fetches no SKU details.
		queryInventoryAsync(false, null, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			List<String> moreSubsSkus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		runAsync("refresh inventory", () -> {
			Inventory inventory = new Inventory();
			IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
			try {
				Bundle owned = checked(service().getPurchases(3, context.getPackageName(), "inapp", null));
				for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
					Purchase purchase = new Purchase(data);
					// Purchases are keyed by SKU, so when two owned purchases share a SKU only the
					// last one stays in the map.
					inventory.purchaseMap.put(purchase.getSku(), purchase);
				}
				// SKU details for the in-app and subscription lists are fetched only on request. A
				// failure in either replaces the whole result with an error, while the inventory
				// keeps whatever was already filled in.
				if (querySkuDetails) {
					querySkuDetails("inapp", moreItemSkus, inventory);
					querySkuDetails("subs", moreSubsSkus, inventory);
				}
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e.getMessage());
			}
			// Lambdas can capture only effectively final locals, hence this copy of result.
			IabResult queryResult = result;
			reportOnMainThread(() -> listener.onQueryInventoryFinished(queryResult, inventory));
		});
	}

	private void querySkuDetails(String itemType, List<String> skus, Inventory inventory) throws Exception {
		Bundle query = new Bundle();
		// The SKUs are copied into an ArrayList because Bundle stores only ArrayList<String>.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = checked(service().getSkuDetails(3, context.getPackageName(), itemType, query));
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails skuDetails = new SkuDetails(json);
			inventory.skuMap.put(skuDetails.sku, skuDetails);
		}
	}

	/**
	 * Runs on the caller's thread and outside runAsync, so a running query or consume neither
	 * blocks it nor is blocked by it; extraData goes to Play as the developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			Bundle buyIntentBundle = checked(service().getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData));
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so the result can be matched. If starting fails, the
			// catch clears the listener again and reports the failure at once with a null
			// purchase.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to send intent: " + e.getMessage()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results of other requests, or when no purchase is pending. The
		// listener is taken and cleared first, so each purchase is reported at most once.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// Any result code other than RESULT_OK, RESULT_CANCELED included, reports "User canceled."
		// with a null purchase.
		IabResult result = new IabResult(IABHELPER_ERROR, "User canceled.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				// The response code in the extras is checked before INAPP_PURCHASE_DATA is parsed;
				// a null intent or bad JSON ends in the catch as an error.
				checked(data.getExtras());
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Problem purchasing item: " + e.getMessage());
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		runAsync("consume", () -> {
			IabResult result;
			try {
				// The service's response code goes into the result unchanged, so a nonzero code is
				// reported as a failure and not thrown; only RemoteException is caught here.
				int response = service().consumePurchase(3, context.getPackageName(), purchase.getToken());
				result = new IabResult(response, "Consuming " + purchase.getSku() + ": " + response);
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_ERROR, "Error consuming: " + e.getMessage());
			}
			IabResult consumeResult = result;
			reportOnMainThread(() -> listener.onConsumeFinished(purchase, consumeResult));
		});
	}
}
