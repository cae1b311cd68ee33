/*
 * Static entry points for Sina Weibo login, logout, login status and access token. Each one
 * forwards to SinaWeiboModule only when Galnofen is ready and the application is authorized, and
 * logs an error otherwise. Every method catches any exception and logs it at debug level instead
 * of throwing, so callers get a default result: nothing for login and logout, false for isLoggedIn
 * and null for the token.
 */
package galnofen.android.sinaweibo;

import android.app.Activity;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import galnofen.android.Galnofen;
import galnofen.android.extensions.SinaWeiboModule;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class SinaWeibo {

    private static Logger log = new Logger(SinaWeibo.class);

    /**
     * Login weibo
     *
     * @param activity
     */
    public static void login(Activity activity) {
        try {
            // The checks short-circuit, so getInstance is never reached when Galnofen is not
            // ready, and the module is touched only once both checks pass.
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                SinaWeiboModule.getModule().login(activity);
            } else {
                log.e("Application is not Authorized or Galnofen is not ready");
            }
        } catch (Exception e) {
            log.d(e);
        }
    }

    /**
     * Logout weibo
     */
    public static void logout() {
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                SinaWeiboModule.getModule().logout();
            } else {
                log.e("Application is not Authorized or Galnofen is not ready");
            }
        } catch (Exception e) {
            log.d(e);
        }
    }

    /**
     * @return indication if weibo is logged in
     */
    public static boolean isLoggedIn() {
        boolean isLoggedIn = false;
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Stays false when the guard fails or the module call throws, so false also stands
                // for "could not tell".
                isLoggedIn = SinaWeiboModule.getModule().isLoggedIn();
            } else {
                log.e("Application is not Authorized or Galnofen is not ready");
            }
        } catch (Exception e) {
            log.d(e);
        }
        return isLoggedIn;
    }

    /**
     * @return the OAuth 2 Access Token
     */
    public static Oauth2AccessToken getOauth2AccessToken() {
        Oauth2AccessToken oauth2AccessToken = null;
        try {
            if (Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
                // Null here means not ready, not authorized, a caught exception, or whatever the
                // module itself returns.
                oauth2AccessToken = SinaWeiboModule.getModule().getOauth2AccessToken();
            } else {
                log.e("Application is not Authorized or Galnofen is not ready");
            }
        } catch (Exception e) {
            log.d(e);
        }
        return oauth2AccessToken;
    }

}
