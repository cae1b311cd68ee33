/*
 * Static entry points that ask TinyIdModule to create or look up a TinyId, acting only when
 * Galnofen is ready and the application is authorized.
 */
package galnofen.android.tinyid;

import galnofen.android.Galnofen;
import galnofen.android.extensions.TinyIdModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TinyId
{

  private static Logger log = Logger.getLogger(TinyId.class);

  /**
   * Use this method to create a TinyId
   */
  public static void create()
  {
    try
    {
      // A failed guard returns silently without a log, and any Throwable, errors included, is
      // caught and logged.
      if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized())
      {
        TinyIdModule.getModule().create();
      }
    }
    catch (Throwable t)
    {
      log.e(t);
    }
  }

  /**
   * Use this method to find a TinyId
   * 
   * @param tinyId
   */
  public static void find(String tinyId)
  {
    try
    {
      if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized())
      {
        // The tinyId string is handed on as given, with no check of its own.
        TinyIdModule.getModule().find(tinyId);
      }
    }
    catch (Throwable t)
    {
      log.e(t);
    }
  }
}
