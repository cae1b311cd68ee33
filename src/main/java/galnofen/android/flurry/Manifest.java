/*
 * Declares an empty final class with no members in this package.
 */
package galnofen.android.flurry;

public final class Manifest {
}
