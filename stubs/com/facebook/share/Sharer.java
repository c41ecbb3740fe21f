// Stand-in for Facebook's SDK (not rebuilt, no network): a share's result.
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
