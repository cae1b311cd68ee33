/*
 * Result callback for TinyId create and find; the handlers pass either a tinyId with null, or null
 * with an exception.
 */
package galnofen.android.tinyid;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.tinyid.exception.TinyIdException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface TinyIdCallback extends GalnofenCallback
{
  public void onTinyIdCreate(String tinyId, TinyIdException tinyIdException);

  public void onTinyIdFind(String tinyId, TinyIdException tinyIdException);
}
