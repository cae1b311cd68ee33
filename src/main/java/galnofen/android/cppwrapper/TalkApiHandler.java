package galnofen.android.cppwrapper;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

/**
 * Routes "talk" API results to the listener set by executeGalnofenApi. With no listener set,
 * results are dropped.
 */
public class TalkApiHandler extends BaseApiHandler {

  private ApiListener mListener = null;
  public void setApiListener(ApiListener listener) {
    mListener = listener;
  }
  
  @Override
  public String getApiMethod() {
    return "talk";
  }

  @Override
  public void handleFailure(Api api, ApiPayload payload) {
    if ( mListener != null ) {
      // Passes along the exceptions the api recorded, not anything from the payload.
      mListener.apiFailed(api, api.getExceptions());
    }
  }

  @Override
  public void handleResponse(Api api, ApiPayload payload) {
    if ( mListener != null ) {
      mListener.apiSuccess(api);
    }
  }
  
  
}
