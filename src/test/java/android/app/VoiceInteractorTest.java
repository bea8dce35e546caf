/*
 * Drives a VoiceInteractor against a fake system-side IVoiceInteractor that creates a new request
 * binder for each start call and keeps the latest one. Each test submits a request, then delivers
 * a result or cancel through the interactor's mCallback using that binder. It then idles the main
 * looper, because the request hears nothing before that. heard collects what the request callbacks
 * received, in order, and mActiveRequests shows whether the interactor still tracks the request.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import com.android.internal.app.IVoiceInteractor;
import com.android.internal.app.IVoiceInteractorCallback;
import com.android.internal.app.IVoiceInteractorRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceInteractorTest {
  private final List<Object> heard = new ArrayList<>();

  /** The system side: each request it starts is a new binder. */
  private static class System extends IVoiceInteractor.Stub {
    /**
     * Only the latest binder is kept, so each delivery must come after the submit it answers and
     * before the next submit.
     */
    IVoiceInteractorRequest last;

    private IVoiceInteractorRequest start() {
      last = new IVoiceInteractorRequest.Stub() {
        @Override
        public void cancel() {}
      };
      return last;
    }

    @Override
    public IVoiceInteractorRequest startConfirmation(String p, IVoiceInteractorCallback c, CharSequence t, Bundle b) {
      return start();
    }

    @Override
    public IVoiceInteractorRequest startCompleteVoice(String p, IVoiceInteractorCallback c, CharSequence t, Bundle b) {
      return start();
    }

    @Override
    public IVoiceInteractorRequest startAbortVoice(String p, IVoiceInteractorCallback c, CharSequence t, Bundle b) {
      return start();
    }

    @Override
    public IVoiceInteractorRequest startCommand(String p, IVoiceInteractorCallback c, String command, Bundle b) {
      return start();
    }

    @Override
    public boolean[] supportsCommands(String p, String[] commands) {
      // A new boolean array is all false, so every queried command is reported as unsupported.
      return new boolean[commands.length];
    }
  }

  private final System system = new System();
  /**
   * The interactor is bound to the main looper, which is why every test idles that looper before
   * checking heard.
   */
  private final VoiceInteractor interactor =
      new VoiceInteractor(system, RuntimeEnvironment.getApplication(), null, Looper.getMainLooper());
  private final Bundle result = new Bundle();

  @Test
  public void resultsReachTheirRequestsOnTheInteractorsLooper() throws Exception {
    interactor.submitRequest(new VoiceInteractor.ConfirmationRequest("sure?", null) {
      @Override
      public void onConfirmationResult(boolean confirmed, Bundle bundle) {
        heard.addAll(Arrays.asList("confirmed", confirmed, bundle));
      }
    });
    interactor.mCallback.deliverConfirmationResult(system.last, true, result);
    // Delivery only queues work; the request callback has not run yet.
    assertTrue(heard.isEmpty());
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("confirmed", true, result), heard);

    heard.clear();
    interactor.submitRequest(new VoiceInteractor.CompleteVoiceRequest("done", null) {
      @Override
      public void onCompleteResult(Bundle bundle) {
        heard.addAll(Arrays.asList("complete", bundle));
      }
    });
    // Delivered before the next submit, because that submit replaces system.last.
    interactor.mCallback.deliverCompleteVoiceResult(system.last, result);
    interactor.submitRequest(new VoiceInteractor.AbortVoiceRequest("stop", null) {
      @Override
      public void onAbortResult(Bundle bundle) {
        heard.addAll(Arrays.asList("abort", bundle));
      }
    });
    interactor.mCallback.deliverAbortVoiceResult(system.last, result);
    ShadowLooper.idleMainLooper();
    // Both queued results ran in delivery order, and each finished request left mActiveRequests.
    assertEquals(Arrays.asList("complete", result, "abort", result), heard);
    assertTrue(interactor.mActiveRequests.isEmpty());
  }

  @Test
  public void aCommandStaysActiveUntilItsResultIsComplete() throws Exception {
    interactor.submitRequest(new VoiceInteractor.CommandRequest("go", null) {
      @Override
      public void onCommandResult(Bundle bundle) {
        heard.add(bundle);
      }
    });
    Bundle last = new Bundle();

    // false marks the result as partial: the callback still runs, but the request stays active.
    interactor.mCallback.deliverCommandResult(system.last, false, result);
    ShadowLooper.idleMainLooper();
    assertFalse(interactor.mActiveRequests.isEmpty());

    // true marks the result as complete, so the request is removed once the looper runs the
    // delivery.
    interactor.mCallback.deliverCommandResult(system.last, true, last);
    ShadowLooper.idleMainLooper();
    assertTrue(interactor.mActiveRequests.isEmpty());
    assertEquals(Arrays.asList(result, last), heard);
  }

  @Test
  public void aCancelReachesItsRequest() throws Exception {
    interactor.submitRequest(new VoiceInteractor.CommandRequest("go", null) {
      @Override
      public void onCancel() {
        heard.add("cancelled");
      }
    });

    // A cancel needs only the request binder; onCancel runs once the looper is idled, and the
    // request is dropped.
    interactor.mCallback.deliverCancel(system.last);
    ShadowLooper.idleMainLooper();

    assertEquals(Arrays.asList("cancelled"), heard);
    assertTrue(interactor.mActiveRequests.isEmpty());
  }
}
