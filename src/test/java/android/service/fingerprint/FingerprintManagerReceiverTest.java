/*
 * Tests that FingerprintManager passes service callbacks on to its client receiver. deliverAll
 * fires each of the five callbacks on mServiceReceiver with distinct numbers and then runs the
 * main looper. One test checks that the base receiver takes them all without failing; the other
 * records what a subclass hears and checks order and arguments.
 */
package android.service.fingerprint;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerReceiverTest {
  /**
   * The manager is the application's "fingerprint" system service, so the receiver fields are set
   * on that instance.
   */
  private final FingerprintManager manager =
      (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService("fingerprint");

  /**
   * Each number from 1 to 6 is used once, so a swapped argument or callback shows up in the
   * recorded list.
   */
  private void deliverAll() throws Exception {
    manager.mServiceReceiver.onEnrollResult(1, 2);
    manager.mServiceReceiver.onAcquired(3);
    manager.mServiceReceiver.onProcessed(4);
    manager.mServiceReceiver.onError(5);
    manager.mServiceReceiver.onRemoved(6);
    // Idling the main looper runs anything posted there before the test asserts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void theBaseReceiverTakesEveryCallbackAndDoesNothing() throws Exception {
    // This test passes as long as none of the base class's callbacks throw.
    manager.mClientReceiver = new FingerprintManagerReceiver();

    deliverAll();
  }

  @Test
  public void aSubclassHearsWhatTheManagerDelivers() throws Exception {
    List<Object> heard = new ArrayList<>();
    manager.mClientReceiver = new FingerprintManagerReceiver() {
      @Override
      public void onEnrollResult(int fingerprintId, int remaining) {
        heard.addAll(Arrays.asList("enroll", fingerprintId, remaining));
      }

      @Override
      public void onAcquired(int acquireInfo) {
        heard.addAll(Arrays.asList("acquired", acquireInfo));
      }

      @Override
      public void onProcessed(int fingerprintId) {
        heard.addAll(Arrays.asList("processed", fingerprintId));
      }

      @Override
      public void onError(int error) {
        heard.addAll(Arrays.asList("error", error));
      }

      @Override
      public void onRemoved(int fingerprintId) {
        heard.addAll(Arrays.asList("removed", fingerprintId));
      }
    };

    deliverAll();

    // Enroll passes two numbers, id then remaining; every other callback passes one.
    assertEquals(Arrays.asList("enroll", 1, 2, "acquired", 3, "processed", 4, "error", 5, "removed", 6), heard);
  }
}
