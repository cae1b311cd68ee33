/*
 * Contract for hearing how an API call ended: failure with the collected exceptions, or success.
 */
package galnofen.android.core.api;

import galnofen.android.GalnofenException;

import java.util.List;

public interface ApiListener {
	void apiFailed(Api api, List<GalnofenException> exceptions);

	void apiSuccess(Api api);
}
