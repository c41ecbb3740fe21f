// Stand-in for Facebook's SDK (not rebuilt, no network): Graph answers on the main thread, made from the
// token's user, the path and the fields; with no token, an error (no JSON object).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(new GraphResponse(answer())));
	}

	private JSONObject answer() {
		if (accessToken == null) {
			return null;
		}
		try {
			JSONObject picture = new JSONObject().put("data", new JSONObject()
					.put("url", "https://graph.example/" + accessToken.userId + "/picture"));
			if (graphPath.endsWith("/picture")) {
				return picture;
			}
			if (graphPath.endsWith("/friends")) {
				return new JSONObject().put("data", new JSONArray());
			}
			// Name comes back even when the fields parameter leaves it out, whereas Graph returns
			// only the fields asked for plus the id.
			JSONObject user = new JSONObject().put("id", accessToken.userId).put("name", accessToken.userName);
			return parameters.getString("fields", "").contains("picture") ? user.put("picture", picture) : user;
		} catch (JSONException e) {
			return null;
		}
	}
}
