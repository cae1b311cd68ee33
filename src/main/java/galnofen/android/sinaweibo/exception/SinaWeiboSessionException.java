/*
 * Sina Weibo exception for session failures, the type the session callback receives; both
 * constructors pass through unchanged.
 */
package galnofen.android.sinaweibo.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class SinaWeiboSessionException extends SinaWeiboException
{
   public SinaWeiboSessionException(String detailMessage)
   {
      super(detailMessage);
   }

   public SinaWeiboSessionException(Exception e)
   {
      super(e);
   }     
}
