package galnofen.android.util;

import java.util.UUID;

public class UUIDGenerator {

	/** A random (type 4) UUID, drawn from a cryptographically strong generator. */
	public static String generateSecureUUID() {
		// 36 characters: 32 hex digits in five dash-separated groups.
		return UUID.randomUUID().toString();
	}
}
