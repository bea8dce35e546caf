/*
 * Tests what happens when a layout transition's disappearing animation ends. The test checks that
 * ending it puts back the child's alpha, drops the child from the transition's map of running
 * disappearing animations, and calls each transition listener once with the transition, container,
 * child and DISAPPEARING. disappear() attaches the child, sets the transition on the parent and
 * starts the animation. Each test then ends the returned animator and checks the result.
 */
package android.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutTransitionTest {
  private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
  private final View child = new View(RuntimeEnvironment.getApplication());
  private final LayoutTransition transition = new LayoutTransition();
  /**
   * Holds one array per endTransition call, in the order transition, container, view, type, which
   * is the order the assertions index into.
   */
  private final List<Object[]> ended = new ArrayList<>();

  /** Starts the child's disappearing animation as the transition does when the child is removed. */
  private Animator disappear() {
    parent.addView(child);
    // 0.5 differs from the default alpha of 1, so the checks can tell a restored value from an
    // untouched one.
    child.setAlpha(0.5f);
    parent.setLayoutTransition(transition);
    transition.runDisappearingTransition(parent, child);
    // The second test calls end() straight on this result, so a null here would fail that test
    // with a NullPointerException.
    return transition.currentDisappearingAnimations.get(child);
  }

  @Test
  public void endOfADisappearingChildRestoresItsAlphaAndTellsTheListeners() {
    transition.addTransitionListener(new LayoutTransition.TransitionListener() {
      @Override
      public void startTransition(LayoutTransition t, ViewGroup container, View view, int type) {}

      @Override
      public void endTransition(LayoutTransition t, ViewGroup container, View view, int type) {
        ended.add(new Object[] {t, container, view, type});
      }
    });
    Animator animator = disappear();
    // Prints the animator and its listeners to standard output for inspection; nothing is asserted
    // on this output.
    System.out.println("LT " + animator + " " + (animator == null ? null : animator.getListeners()));

    // end() is called without stepping any looper, so the restore, the map removal and the single
    // listener call checked below must all happen inside it.
    animator.end();

    assertEquals(0.5f, child.getAlpha(), 0f);
    assertFalse(transition.currentDisappearingAnimations.containsKey(child));
    assertEquals(1, ended.size());
    assertSame(transition, ended.get(0)[0]);
    assertSame(parent, ended.get(0)[1]);
    assertSame(child, ended.get(0)[2]);
    // The type was stored boxed, so assertEquals compares it by value with the DISAPPEARING
    // constant.
    assertEquals(LayoutTransition.DISAPPEARING, ended.get(0)[3]);
  }

  @Test
  public void withoutListenersTheEndOnlyRestoresTheChild() {
    disappear().end();

    assertEquals(0.5f, child.getAlpha(), 0f);
    assertFalse(transition.currentDisappearingAnimations.containsKey(child));
  }
}
