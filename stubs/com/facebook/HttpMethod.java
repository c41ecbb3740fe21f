// Stand-in for Facebook's SDK (not rebuilt, no network): the Graph request method.
package com.facebook;

public enum HttpMethod {
	GET
}
