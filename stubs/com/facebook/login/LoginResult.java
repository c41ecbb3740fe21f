// Stand-in for Facebook's SDK (not rebuilt, no network): a login's result.
package com.facebook.login;

public class LoginResult {
}
