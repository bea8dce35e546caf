/*
 * Checks the point at which a ready coordinator that already holds the shared-element state starts
 * its shared-element transition. Taking the shared elements must not start it yet. The first
 * pre-draw on the decor view starts it with that exact state and cancels that draw. A later
 * pre-draw does neither.
 */
package android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnterTransitionCoordinatorTest {
  /** Keeps the state that the shared-element transition is started with. */
  static class Coordinator extends EnterTransitionCoordinator {
    Bundle started;

    Coordinator(Activity activity) {
      super(activity, new ResultReceiver(null), new ArrayList<String>(), false);
    }

    @Override
    void startSharedElementTransition(Bundle state) {
      // Records the state instead of running a real transition, so the test can see whether the
      // start happened and with which bundle.
      started = state;
    }
  }

  @Test
  public void theFirstPreDrawStartsTheSharedElementTransitionWithTheSavedState() {
    Coordinator coordinator = new Coordinator(Robolectric.buildActivity(Activity.class).setup().visible().get());
    Bundle state = new Bundle();
    coordinator.mSharedElementsBundle = state;
    coordinator.mIsReadyForTransition = true;
    // Both fields are set beforehand, so the start waits for a pre-draw; the null check that
    // follows shows nothing has run yet.
    coordinator.onTakeSharedElements();
    assertNull(coordinator.started);

    // dispatchOnPreDraw returns true when a listener cancels the draw.
    assertTrue("the draw is cancelled", coordinator.getDecor().getViewTreeObserver().dispatchOnPreDraw());
    assertSame(state, coordinator.started);

    coordinator.started = null;
    // The second dispatch returns false and records no state, so the pre-draw listener ran only
    // once.
    assertFalse(coordinator.getDecor().getViewTreeObserver().dispatchOnPreDraw());
    assertNull("the listener is gone", coordinator.started);
  }
}
