/*
 * Tests the listeners that ChangeBounds and Visibility (through Fade) attach during a transition.
 * The test constructor lays out a root, a parent and a child view. The helpers capture start and
 * end values around a change to the child and build the animator, and each test then calls the
 * listener's methods in different orders. The expected state after each call is the parent's
 * layout suppression, the view's clip bounds, its visibility or transition alpha, or whether it is
 * still attached.
 */
package android.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitionListenersTest {
  private final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
  private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
  private final View view = new View(RuntimeEnvironment.getApplication());

  /**
   * The layout gives the child fixed start bounds of 0,0,100,100 inside a 500 x 500 parent.
   */
  public TransitionListenersTest() {
    root.addView(parent);
    parent.addView(view);
    root.layout(0, 0, 500, 500);
    parent.layout(0, 0, 500, 500);
    view.layout(0, 0, 100, 100);
  }

  /**
   * Captures bounds before and after moving the child from 0,0,100,100 to 10,10,200,150, with
   * resize clipping on, and returns the animator that ChangeBounds builds for the change.
   */
  private Animator resize(ChangeBounds changeBounds) {
    changeBounds.setResizeClip(true);
    TransitionValues start = new TransitionValues();
    start.view = view;
    changeBounds.captureStartValues(start);
    view.layout(10, 10, 200, 150);
    TransitionValues end = new TransitionValues();
    end.view = view;
    changeBounds.captureEndValues(end);
    return changeBounds.createAnimator(root, start, end);
  }

  @Test
  public void changeBoundsTurnsLayoutSuppressionOffAtEndPauseAndCancelAndOnAtResume() {
    ChangeBounds changeBounds = new ChangeBounds();
    // Creating the animator already suppresses layout on the parent, as the next line checks.
    resize(changeBounds);
    assertTrue(parent.isLayoutSuppressed());
    // The first listener on the transition is taken as the one that controls suppression.
    ChangeBounds$3 listener = (ChangeBounds$3) changeBounds.mListeners.get(0);

    listener.onTransitionPause(changeBounds);
    assertFalse(parent.isLayoutSuppressed());
    listener.onTransitionResume(changeBounds);
    assertTrue(parent.isLayoutSuppressed());
    listener.onTransitionEnd(changeBounds);
    assertFalse(parent.isLayoutSuppressed());

    // Suppression is turned back on by hand so that each call's effect can be seen on its own.
    parent.suppressLayout(true);
    listener.onTransitionCancel(changeBounds);
    assertFalse(parent.isLayoutSuppressed());
    parent.suppressLayout(true);
    // After a cancel, the end leaves the parent suppressed, so the cancel is what cleared it.
    listener.onTransitionEnd(changeBounds);
    assertTrue("the end after a cancel leaves the parent alone", parent.isLayoutSuppressed());
  }

  @Test
  public void changeBoundsClearsTheClipBoundsWhenItsAnimationEnds() {
    Animator animator = resize(new ChangeBounds());
    // The first animator listener is expected to be of class ChangeBounds$4.
    assertSame(ChangeBounds$4.class, animator.getListeners().get(0).getClass());
    // Clip bounds are set by hand so that the end call has something visible to clear.
    view.setClipBounds(new android.graphics.Rect(0, 0, 5, 5));

    animator.getListeners().get(0).onAnimationEnd(animator);

    assertNull(view.getClipBounds());
  }

  /**
   * Captures the view as visible, makes it invisible, captures again and builds the Fade animator.
   * It returns the Visibility$2 listener from it, and if there is none, fails with the listener
   * list as the message.
   */
  private Visibility$2 hide(Fade fade) {
    TransitionValues start = new TransitionValues();
    start.view = view;
    fade.captureStartValues(start);
    view.setVisibility(View.INVISIBLE);
    TransitionValues end = new TransitionValues();
    end.view = view;
    fade.captureEndValues(end);
    Animator animator = fade.createAnimator(root, start, end);
    for (Animator.AnimatorListener listener : animator.getListeners()) {
      if (listener instanceof Visibility$2) {
        return (Visibility$2) listener;
      }
    }
    throw new AssertionError(animator.getListeners());
  }

  @Test
  public void theKeptViewGetsItsFinalVisibilityAtPauseAndEndAndIsShownAtResume() {
    Visibility$2 listener = hide(new Fade());
    // Building the animator puts the view back to visible, so the fade can be seen.
    assertEquals(View.VISIBLE, view.getVisibility());

    // Pause and end apply the final INVISIBLE state, and resume shows the view again.
    listener.onAnimationPause(null);
    assertEquals(View.INVISIBLE, view.getVisibility());
    listener.onAnimationResume(null);
    assertEquals(View.VISIBLE, view.getVisibility());
    listener.onAnimationEnd(null);
    assertEquals(View.INVISIBLE, view.getVisibility());
  }

  @Test
  public void afterACancelTheKeptViewIsLeftAlone() {
    Visibility$2 listener = hide(new Fade());

    // Once cancelled, pause and end change nothing, so the view stays as the animator set it.
    listener.onAnimationCancel(null);
    listener.onAnimationPause(null);
    listener.onAnimationEnd(null);

    assertEquals(View.VISIBLE, view.getVisibility());
  }

  @Test
  public void withForcedVisibilityTheEndSetsTransitionAlphaInstead() {
    Fade fade = new Fade();
    // With forced visibility, the end hides the view by setting transition alpha to 0 instead of
    // changing its visibility.
    fade.forceVisibility(View.INVISIBLE, false);
    Visibility$2 listener = hide(fade);
    // Alpha 1 and VISIBLE are set first, so only the listener's calls can produce the alpha of 0
    // checked below.
    view.setTransitionAlpha(1f);
    view.setVisibility(View.VISIBLE);

    listener.onAnimationPause(null);
    listener.onAnimationEnd(null);

    assertEquals(View.VISIBLE, view.getVisibility());
    assertEquals(0f, view.getTransitionAlpha(), 0f);
  }

  @Test
  public void theOverlayViewLeavesTheOverlayAtTheEnd() {
    Fade fade = new Fade();
    TransitionValues start = new TransitionValues();
    start.view = view;
    fade.captureStartValues(start);
    // Removing the child makes it a disappearing view; the Fade animator gives it a parent again,
    // which is checked below.
    parent.removeView(view);
    TransitionValues end = new TransitionValues();
    end.view = view;
    fade.captureEndValues(end);
    Animator animator = fade.createAnimator(root, start, end);
    assertNotNull(view.getParent());

    // Ending the animator takes the view off again, so afterwards it has no parent.
    animator.end();

    assertNull(view.getParent());
  }
}
