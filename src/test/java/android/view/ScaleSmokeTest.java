/*
 * Smoke-tests that View.SCALE_X sets a view's scale on the project's property class. It also
 * checks that View$13 and its nested Linkage class can be found.
 */
package android.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleSmokeTest {
  @Test
  public void scaleXIsTheProjectsProperty() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    View view = new View(activity);

    View.SCALE_X.set(view, 2f);

    assertEquals(2f, view.getScaleX(), 0f);
    assertEquals(View$13.class, View.SCALE_X.getClass());
    // Passing false for initialization only checks that the class can be found by that loader,
    // without running its static initializer; if it is absent, ClassNotFoundException fails the
    // test.
    Class.forName("android.view.View$13$Linkage", false, View$13.class.getClassLoader());
  }
}
