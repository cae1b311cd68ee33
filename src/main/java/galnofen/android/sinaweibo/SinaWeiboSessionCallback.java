/*
 * Callback that reports the outcome of Sina Weibo login and logout, each carrying a session
 * exception argument.
 */
package galnofen.android.sinaweibo;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface SinaWeiboSessionCallback extends GalnofenCallback
{
   void onSinaWeiboLogin(SinaWeiboSessionException e);
   void onSinaWeiboLogout(SinaWeiboSessionException e);
}
