// Stand-in for Google sign-in and Play Games (not rebuilt): a finished task; listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final TResult result;
	private final Exception exception;

	public Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	/**
	 * Returns the result even for a failed task, where the library's getResult throws.
	 */
	public TResult getResult() {
		return result;
	}

	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		mainHandler.post(() -> listener.onComplete(this));
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			mainHandler.post(() -> listener.onSuccess(result));
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (!isSuccessful()) {
			mainHandler.post(() -> listener.onFailure(exception));
		}
		return this;
	}
}
