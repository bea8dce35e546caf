/*
 * Tests how CameraDeviceImpl reports finished capture sequences. Callbacks registered by request
 * id hear of aborted or completed sequences through a handler on the main looper. Frame numbers
 * outside the int range fail with an AssertionError. A closed device reports nothing. The
 * constructor sets the completed frame number to 10, so a sequence whose last frame is 3 counts as
 * done. heard records the callback arguments in order.
 */
package android.hardware.camera2.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.ICameraDeviceUser;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceImplTest {
  private final List<Object> heard = new ArrayList<>();
  private final CameraDeviceImpl device = new CameraDeviceImpl("0", new CameraDevice.StateCallback() {
    @Override
    public void onOpened(CameraDevice camera) {}

    @Override
    public void onDisconnected(CameraDevice camera) {}

    @Override
    public void onError(CameraDevice camera, int error) {}
  }, new Handler(Looper.getMainLooper()), new CameraCharacteristics(new CameraMetadataNative()));

  public CameraDeviceImplTest() {
    Binder binder = new Binder();
    // The proxy returns the same Binder from asBinder and null from every other method.
    device.setRemoteDevice((ICameraDeviceUser) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ICameraDeviceUser.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder : null));
    device.mFrameNumberTracker.mCompletedFrameNumber = 10;
  }

  private CameraDeviceImpl.CaptureCallbackHolder register(int requestId) {
    CameraDeviceImpl.CaptureCallback callback = new CameraDeviceImpl.CaptureCallback() {
      @Override
      public void onCaptureSequenceCompleted(CameraDevice camera, int id, long lastFrameNumber) {
        heard.addAll(Arrays.asList("completed", camera, id, lastFrameNumber));
      }

      @Override
      public void onCaptureSequenceAborted(CameraDevice camera, int id) {
        heard.addAll(Arrays.asList("aborted", camera, id));
      }
    };
    CameraDeviceImpl.CaptureCallbackHolder holder = new CameraDeviceImpl.CaptureCallbackHolder(
        callback, new ArrayList<CaptureRequest>(), new Handler(Looper.getMainLooper()), false);
    // Registering straight into mCaptureCallbackMap skips a real capture request; the holder's
    // callback is posted to its main-looper handler.
    device.mCaptureCallbackMap.put(requestId, holder);
    return holder;
  }

  /** An early-ended sequence (no frames captured) and one whose last frame is done. */
  private void endTwoSequences(long lastFrameNumber) {
    register(5);
    // NO_FRAMES_CAPTURED ends request 5 at once, and it is reported as aborted.
    device.checkEarlyTriggerSequenceComplete(5, CameraDeviceImpl.CaptureCallback.NO_FRAMES_CAPTURED);
    register(6);
    // Last frame 3 is already below the completed frame 10, so the check that follows fires
    // completion for request 6.
    device.mFrameNumberRequestPairs.add(new SimpleEntry<>(lastFrameNumber, 6));
    device.checkAndFireSequenceComplete();
  }

  @Test
  public void sequencesEndOnTheCallbacksHandler() {
    endTwoSequences(3L);
    assertTrue(heard.isEmpty());

    ShadowLooper.idleMainLooper();

    // The order follows the calls: aborted for 5 first, then completed for 6, with the last frame
    // number boxed as a Long.
    assertEquals(Arrays.asList("aborted", device, 5, "completed", device, 6, 3L), heard);
  }

  @Test
  public void frameNumbersOutsideIntRangeAreRejected() {
    try {
      // Calling run directly on the anonymous class makes the out-of-range frame number fail at
      // once instead of later on the looper.
      new CameraDeviceImpl$9(device, 5, Integer.MIN_VALUE - 1L, register(5)).run();
      fail();
    } catch (AssertionError expected) {
      assertEquals((Integer.MIN_VALUE - 1L) + " cannot be cast to int", expected.getMessage());
    }

    register(6);
    // Long.MIN_VALUE is paired as a last frame; the failure surfaces only when idling runs the
    // queued callback.
    device.mFrameNumberRequestPairs.add(new SimpleEntry<>(Long.MIN_VALUE, 6));
    device.checkAndFireSequenceComplete();
    try {
      ShadowLooper.idleMainLooper();
      fail();
    } catch (AssertionError expected) {
      assertEquals(Long.MIN_VALUE + " cannot be cast to int", expected.getMessage());
    }
    // Neither failing case reached the capture callback.
    assertTrue(heard.isEmpty());
  }

  @Test
  public void aClosedDeviceCallsNothing() {
    endTwoSequences(3L);

    // Setting mClosing after both sequences are queued is enough: isClosed reports true, and the
    // queued callbacks call nothing when run.
    device.mClosing = true;
    assertTrue(device.isClosed());
    ShadowLooper.idleMainLooper();

    assertTrue(heard.isEmpty());
  }
}
