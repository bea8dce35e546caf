/*
 * Tests the size and line-end animations of LockPatternView on the cell at row 1, column 1, idling
 * the main looper so that animators run to their end. Two tests also attach the view's update
 * listeners to a linear 100 ms animator and call setCurrentPlayTime to check values partway. They
 * read invalidation through the view shadow.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {
  private final LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication());
  private final LockPatternView.CellState state = view.getCellStates()[1][1];
  private final ShadowView shadow = Shadow.extract(view);

  @Test
  public void anActivatedCellShrinksBackToTheNormalDotSize() {
    // Starting from 0 means the final check can only pass if the animation ran and ended at
    // mDotSize.
    state.size = 0f;

    view.startCellActivatedAnimation(LockPatternView.Cell.of(1, 1));
    ShadowLooper.idleMainLooper();

    assertEquals(view.mDotSize, state.size, 0f);
  }

  @Test
  public void theShrinkRunsFromTheActivatedToTheNormalDotSize() {
    // Run on its own, this runnable must still leave the size at mDotSize once the looper idles.
    new LockPatternView$1(view, state).run();
    ShadowLooper.idleMainLooper();

    assertEquals(view.mDotSize, state.size, 0f);
  }

  @Test
  public void theDotSizeFollowsTheAnimationAndTheEndRunnableRuns() {
    boolean[] ran = {false};
    shadow.clearWasInvalidated();

    view.startSizeAnimation(10f, 20f, 100L, new LinearInterpolator(), state, () -> ran[0] = true);
    ShadowLooper.idleMainLooper();

    assertEquals(20f, state.size, 0f);
    assertTrue(ran[0]);
    assertTrue(shadow.wasInvalidated());

    ValueAnimator animator = linear(10f, 20f);
    animator.addUpdateListener(new LockPatternView$4(view, state));
    animator.setCurrentPlayTime(50);
    // Example: linear from 10 to 20 over 100 ms gives a fraction of 0.5 at 50 ms, so the size is
    // 10 + 0.5 * 10 = 15.
    assertEquals(15f, state.size, 0f);
  }

  @Test
  public void theLineEndMovesLinearlyToItsTargetAndTheAnimatorIsCleared() {
    view.startLineEndAnimation(state, 100f, 10f, 200f, 20f);
    ShadowLooper.idleMainLooper();

    assertEquals(200f, state.lineEndX, 0f);
    assertEquals(20f, state.lineEndY, 0f);
    // The cell's line animator is cleared once the animation ends.
    assertNull(state.lineAnimator);

    shadow.clearWasInvalidated();
    ValueAnimator animator = linear(0f, 1f);
    animator.addUpdateListener(new LockPatternView$2(view, state, 100f, 200f, 10f, 20f));
    animator.setCurrentPlayTime(25);
    assertEquals(125f, state.lineEndX, 0f);
    // Example: at 25 of 100 ms the fraction is 0.25, so x = 100 + 0.25 * 100 = 125 and y = 10 +
    // 0.25 * 10 = 12.5. The listener takes both x values before both y values, unlike
    // startLineEndAnimation.
    assertEquals(12.5f, state.lineEndY, 0f);
    assertTrue(shadow.wasInvalidated());
  }

  private static ValueAnimator linear(float from, float to) {
    ValueAnimator animator = ValueAnimator.ofFloat(from, to);
    animator.setInterpolator(new LinearInterpolator());
    // The 100 ms duration turns play times 25 and 50 into fractions 0.25 and 0.5.
    animator.setDuration(100);
    return animator;
  }
}
