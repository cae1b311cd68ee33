/*
 * Subtype of the session exception for cancellation, so a handler can test for it with instanceof;
 * both constructors only pass through.
 */
package galnofen.android.sinaweibo.exception;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class SinaWeiboSessionCancelledException extends SinaWeiboSessionException
{
   public SinaWeiboSessionCancelledException(String detailMessage)
   {
      super(detailMessage);
   }

   public SinaWeiboSessionCancelledException(Exception e)
   {
      super(e);
   }   
}
