// Stand-in for Google sign-in and Play Games (not rebuilt): a task's listener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
