/*
 * Stand-in for the multidex library's android.support.multidex.MultiDexApplication: a plain
 * Application, as the JVM needs no secondary dex files installed.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
