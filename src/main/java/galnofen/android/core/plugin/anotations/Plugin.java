package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Required on every plugin class. preload: loaded at the first Galnofen.onCreate;
 * minimumOSVersion: the lowest API level it loads on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
	String version();

	boolean preload() default false;

	/**
	 * Compared with Build.VERSION.SDK_INT; the default of 0 allows every level.
	 */
	int minimumOSVersion() default 0;
}
