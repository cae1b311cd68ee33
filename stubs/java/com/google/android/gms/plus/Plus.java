// Stand-in for Google+ Plus: the current person is the stand-in's account while the client is connected.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	/** The stand-in's account. */
	static final String PERSON_ID = "100000000000000000001";

	public static final class PeopleApi {
		public static Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) {
				return null;
			}
			return new Person() {
				@Override
				public String getId() {
					return PERSON_ID;
				}
			};
		}
	}
}
