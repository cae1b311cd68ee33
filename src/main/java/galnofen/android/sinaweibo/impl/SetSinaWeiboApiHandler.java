/*
 * API handler for the setSinaWeibo method whose response and failure handlers are empty, so either
 * outcome of that call ends without a callback or log.
 */
package galnofen.android.sinaweibo.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

public class SetSinaWeiboApiHandler extends BaseApiHandler
      implements ApiHandler
{
   @Override
   public String getApiMethod()
   {
      return "setSinaWeibo";
   }

   @Override
   public void handleResponse(Api api, ApiPayload apiPayload)
   {
   }

   @Override
   public void handleFailure(Api api, ApiPayload apiPayload)
   {
   }
}
