/*
 * Tests the SCALE_X and SCALE_Y view properties, both through direct set and get and through an
 * ObjectAnimator. The checks look for the axes staying separate.
 */
package android.view;

import static org.junit.Assert.assertEquals;

import android.animation.ObjectAnimator;
import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPropertiesTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void scalePropertiesSetAndGetTheirOwnAxis() {
    View view = new View(activity);

    // Different values on each axis show whether one property writes the other axis.
    View.SCALE_X.set(view, 2f);
    View.SCALE_Y.set(view, 3f);

    assertEquals(2f, view.getScaleX(), 0f);
    assertEquals(3f, view.getScaleY(), 0f);
    assertEquals(2f, View.SCALE_X.get(view), 0f);
    assertEquals(3f, View.SCALE_Y.get(view), 0f);
  }

  @Test
  public void anObjectAnimatorOnScaleYEndsAtItsValue() {
    View view = new View(activity);
    ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.5f, 4f);

    animator.start();
    // end() jumps straight to the last value, so scale Y is 4 without the looper running.
    animator.end();

    assertEquals(4f, view.getScaleY(), 0f);
    // Scale X stays at the default of 1, since only scale Y is animated.
    assertEquals(1f, view.getScaleX(), 0f);
  }
}
