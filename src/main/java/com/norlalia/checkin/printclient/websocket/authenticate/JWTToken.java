package com.norlalia.checkin.printclient.websocket.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of the server's authentication, holding the token.
 */
public final class JWTToken {

	/**
	 * The token.
	 */
	@JsonProperty("id_token")
	private String idToken;

	/**
	 * Gets the token
	 *
	 * @return The token
	 */
	public String getIdToken() {
		// This is null until Jackson fills the field from "id_token". The class has no setter.
		return idToken;
	}
}
