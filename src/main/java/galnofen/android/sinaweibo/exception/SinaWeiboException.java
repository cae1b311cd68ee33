/*
 * Base exception for Sina Weibo errors; its three constructors pass a message, a cause, or both
 * straight to GalnofenException.
 */
package galnofen.android.sinaweibo.exception;

import galnofen.android.GalnofenException;
import galnofen.android.util.annotations.AsurClass;

/**
 * The Galnofen Sina Weibo Exception.
 */
@AsurClass
public class SinaWeiboException extends GalnofenException
{
   /**
    * Shared message text for a cancelled login, available to any code that builds these
    * exceptions.
    */
   public final static String LOGIN_CANCEL = "Login cancelled";

    public SinaWeiboException(String detailMessage)
    {
        super(detailMessage);
    }

    public SinaWeiboException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public SinaWeiboException(Throwable throwable)
    {
        super(throwable);
    }
}
