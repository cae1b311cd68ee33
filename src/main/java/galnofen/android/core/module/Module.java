package galnofen.android.core.module;

import galnofen.android.Galnofen;

/**
 * A feature module; Galnofen boots each of its fixed list once.
 */
public interface Module {
	/**
	 * Gets the Galnofen instance that boots it.
	 */
	void boot(Galnofen galnofen);
}
