/*
 * TinyId error type with message and cause constructors.
 */
package galnofen.android.tinyid.exception;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TinyIdException extends GalnofenException
{
  public TinyIdException(String message)
  {
    super(message);
  }

  public TinyIdException(Throwable e)
  {
    super(e);
  }

  /**
   * Wraps whatever GalnofenException.transformFrom builds from the failed payload under the
   * TINYID_ERROR label.
   */
  public static final TinyIdException transformFrom(ApiPayload payload)
  {
    return new TinyIdException(GalnofenException.transformFrom(payload, "TINYID_ERROR"));
  }
}
