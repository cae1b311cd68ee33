/*
 * Routes a sinaweibo invocation from any source (web view, push, server or event) to handleInvoke,
 * which reads the method parameter and logs in or out through SinaWeiboModule. Login is skipped
 * when already logged in, and otherwise uses the lifecycle handler's current activity. No failure
 * escapes: a missing method is logged and any exception is printed.
 */
package galnofen.android.sinaweibo.impl;

import galnofen.android.GalnofenException;
import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.method.MethodHandler;
import galnofen.android.extensions.SinaWeiboModule;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class SinaWeiboMethodHandler implements MethodHandler
{

  private final Logger log = Logger.getLogger(SinaWeiboMethodHandler.class);
  private final SinaWeiboModule module;
  /**
   * Asked for the activity only when login runs, so login uses whichever activity is current at
   * that moment.
   */
  ActivityLifecycleHandler activityLifecycleHandler;

  public SinaWeiboMethodHandler(SinaWeiboModule module, ActivityLifecycleHandler activityLifecycleHandler)
  {
    this.module = module;
    this.activityLifecycleHandler = activityLifecycleHandler;
  }

  @Override
  public String getMethod()
  {
    return "sinaweibo";
  }

  @Override
  public void handleWebInvoke(JSONObject parameters, String webViewId)
  {
    handleInvoke(parameters);
  }

  @Override
  public void handlePushInvoke(JSONObject parameters)
  {
    handleInvoke(parameters);
  }

  @Override
  public void handleServerInvoke(JSONObject parameters)
  {
    handleInvoke(parameters);
  }

  @Override
  public void handleEventInvoke(String eventName, JSONObject parameters)
  {
    handleInvoke(parameters);
  }

  @Override
  public void handleInvoke(JSONObject parameters)
  {
    try
    {
      // An absent key yields the null fallback and takes the log branch; a name other than login
      // or logout matches neither test and is dropped.
      String method = parameters.optString("method", null);
      if (method != null)
      {
        if (method.equals("login"))
          sinaWeiboLogin();
        else if (method.equals("logout"))
          sinaWeiboLogout();
      }
      else
      {
        log.d("invalid method: " + method);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void sinaWeiboLogin() throws GalnofenException
  {
    if (!this.module.isLoggedIn())
      this.module.login(this.activityLifecycleHandler.getCurrentActivity());
  }

  private void sinaWeiboLogout() throws GalnofenException
  {
    this.module.logout();
  }
}
