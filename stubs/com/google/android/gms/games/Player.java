// Stand-in for Google sign-in and Play Games (not rebuilt): the signed-in player.
package com.google.android.gms.games;

public class Player {
	private final String playerId, name;

	Player(String playerId, String name) {
		this.playerId = playerId;
		this.name = name;
	}

	public String getPlayerId() {
		return playerId;
	}

	public String getName() {
		return name;
	}
}
