/*
 * Handles the tinyIdFind API result, giving the module callback the tinyId read from the response
 * on success, or an exception converted from the payload on failure.
 */
package galnofen.android.tinyid.impl;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.tinyid.exception.TinyIdException;

import org.json.JSONException;

public class TinyIdFindApiHandler extends BasicApiHandler
{
   private final TinyIdModule module;

   public TinyIdFindApiHandler(TinyIdModule module)
   {
      this.module = module;
   }

   @Override
   public String getApiMethod()
   {
      return "tinyIdFind";
   }

   @Override
   public void handleResponse(Api api, ApiPayload apiPayload)
   {
      try
      {
         // A response lacking tinyId makes getString throw, and that is reported as an Internal
         // error with a null tinyId.
         module.getCallback().onTinyIdFind(apiPayload.getApiParams().getParams().getString("tinyId"), null);
      }
      catch (JSONException e)
      {
         module.getCallback().onTinyIdFind(null, new TinyIdException("Internal error"));
      }
   }

   @Override
   public void handleFailure(Api api, ApiPayload apiPayload)
   {
      // No tinyId on failure; the exception carries the TINYID_ERROR conversion of the payload.
      module.getCallback().onTinyIdFind(null, TinyIdException.transformFrom(apiPayload));
   }
}
