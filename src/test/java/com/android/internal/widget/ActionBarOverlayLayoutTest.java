/*
 * Checks that the ACTION_BAR_HIDE_OFFSET property writes and reads an ActionBarOverlayLayout's
 * hide offset. It uses the decor layout of a shown activity, so the action bar has a real height.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarOverlayLayoutTest {
  @Test
  public void hideOffsetPropertyGoesToTheLayout() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
    ActionBarOverlayLayout layout = (ActionBarOverlayLayout)
        activity.getWindow().getDecorView().findViewById(com.android.internal.R.id.decor_content_parent);
    int height = layout.mActionBarTop.getHeight();
    // A zero height would make the halved offset 0, and the checks would pass without any value
    // being set.
    assertTrue(height > 0);

    ActionBarOverlayLayout.ACTION_BAR_HIDE_OFFSET.set(layout, height / 2);

    assertEquals(height / 2, layout.getActionBarHideOffset());
    assertEquals(height / 2, (int) ActionBarOverlayLayout.ACTION_BAR_HIDE_OFFSET.get(layout));
  }
}
