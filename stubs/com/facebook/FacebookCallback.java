// Stand-in for Facebook's SDK (not rebuilt, no network): the result callback.
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
