/*
 * Checks the view that sits at index 0 of the logo activity's mLayout under Robolectric, after the
 * field initializers build, start and show the activity. One test reads the outline that the
 * view's provider fills in. The other calls onDraw on a fresh 1080 by 800 canvas and reads back,
 * through the legacy canvas and path shadows, the one path painted and its points.
 */
package com.android.internal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class PlatLogoActivityTest {
  /**
   * setup() takes the activity through create, start and resume, and visible() attaches its
   * window, which the first test's attached check relies on.
   */
  private final PlatLogoActivity activity = Robolectric.buildActivity(PlatLogoActivity.class).setup().visible().get();
  private final PlatLogoActivity$1 logo = (PlatLogoActivity$1) activity.mLayout.getChildAt(0);

  @Test
  public void onceAttachedTheLogoDrawsAndItsOutlineIsTheLowerHalf() {
    assertTrue(logo.isAttachedToWindow());
    assertFalse(logo.willNotDraw());
    Outline outline = new Outline();

    logo.getOutlineProvider().getOutline(logo, outline);

    assertTrue(logo.getOutlineProvider() instanceof PlatLogoActivity$1$1);
    // Example: a view 1080 wide and 800 high must give the rectangle (0, 400, 1080, 800); integer
    // division drops the half pixel of an odd height.
    assertEquals(new Rect(0, logo.getHeight() / 2, logo.getWidth(), logo.getHeight()), outline.mRect);
  }

  @Test
  public void onDrawPaintsTheShadowPathBelowTheMidline() {
    Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888));

    logo.onDraw(canvas);

    ShadowLegacyCanvas drawn = Shadow.extract(canvas);
    // Exactly one path draw is expected, so a second drawPath in onDraw fails here before the
    // points are compared.
    assertEquals(1, drawn.getPathPaintHistoryCount());
    assertEquals(0xffaaaaaa, drawn.getDrawnPathPaint(0).getColor());
    ShadowLegacyPath path = Shadow.extract(drawn.getDrawnPath(0));
    float edge = logo.size / 2;
    // The right side drops to edge + 1620 while the left stops at edge, so the lower border slopes
    // by 1.5 per unit of width.
    assertEquals(Arrays.asList(
        new ShadowPath.Point(0, 0, ShadowPath.Point.Type.MOVE_TO),
        new ShadowPath.Point(1080, 0, ShadowPath.Point.Type.LINE_TO),
        new ShadowPath.Point(1080, edge + 1080 * 1.5f, ShadowPath.Point.Type.LINE_TO),
        new ShadowPath.Point(0, edge, ShadowPath.Point.Type.LINE_TO)), path.getPoints());
  }
}
