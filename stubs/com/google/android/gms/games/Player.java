// Stand-in for Google sign-in and Play Games (not rebuilt): the signed-in player.
package com.google.android.gms.games;

public class Player {
	private final String name;

	Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
