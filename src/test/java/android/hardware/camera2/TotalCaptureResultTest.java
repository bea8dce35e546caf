/*
 * Checks that a TotalCaptureResult returns the very partial-result list it was given, including
 * additions made after construction, as an unmodifiable view. It also checks that a null list, or
 * the constructor without one, gives an empty list.
 */
package android.hardware.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TotalCaptureResultTest {
  private final CaptureRequest request = new CaptureRequest(new CameraMetadataNative());
  private final CaptureResultExtras extras = new CaptureResultExtras(1, 0, 0, 0, 7L, 1);

  @Test
  public void thePartialResultsAreTheOnesGivenReadOnly() {
    List<CaptureResult> partials = new ArrayList<>();
    TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), request, extras, partials);
    CaptureResult partial = new CaptureResult(new CameraMetadataNative(), request, extras);
    // The partial is added after construction and the equality below still holds, so the result
    // reads through to the caller's list instead of copying it.
    partials.add(partial);

    assertEquals(partials, result.getPartialResults());
    try {
      // Adding through the returned list must throw UnsupportedOperationException; reaching fail()
      // means the list was writable.
      result.getPartialResults().add(partial);
      fail();
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void withoutPartialsTheListIsEmpty() {
    // A null partials argument yields an empty list, not null.
    assertTrue(new TotalCaptureResult(new CameraMetadataNative(), request, extras, null).getPartialResults().isEmpty());
    assertTrue(new TotalCaptureResult(new CameraMetadataNative(), 3).getPartialResults().isEmpty());
  }
}
