/*
 * Handles the tinyIdCreate API result and reports it to the TinyIdModule callback: on success the
 * tinyId string from the response params, and on failure an exception converted from the payload.
 */
package galnofen.android.tinyid.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.tinyid.exception.TinyIdException;

import org.json.JSONException;

public class TinyIdCreateApiHandler extends BaseApiHandler
      implements ApiHandler
{
   private final TinyIdModule module;

   public TinyIdCreateApiHandler(TinyIdModule module)
   {
      this.module = module;
   }

   @Override
   public String getApiMethod()
   {
      return "tinyIdCreate";
   }

   @Override
   public void handleResponse(Api api, ApiPayload apiPayload)
   {
      try
      {
         // getString throws JSONException when tinyId is missing, so a success response without it
         // is reported as an Internal error with a null tinyId instead of propagating.
         module.getCallback().onTinyIdCreate(apiPayload.getApiParams().getParams().getString("tinyId"), null);
      }
      catch (JSONException e)
      {
         module.getCallback().onTinyIdCreate(null, new TinyIdException("Internal error"));
      }
   }

   @Override
   public void handleFailure(Api api, ApiPayload apiPayload)
   {
      module.getCallback().onTinyIdCreate(null, TinyIdException.transformFrom(apiPayload));
   }
}
