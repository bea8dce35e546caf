/*
 * Tests the crop-rectangle logic that Image keeps for its subclasses, using an in-test image with
 * fixed dimensions. The default crop, clipping against the image bounds, defensive copies in both
 * directions and a null reset are each checked in order on one instance.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Rect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
  /** The platform's concrete images need a native reader; this one is 640 x 480. */
  private final Image image = new Image() {
    @Override
    public int getFormat() {
      return 0;
    }

    @Override
    public int getWidth() {
      return 640;
    }

    @Override
    public int getHeight() {
      return 480;
    }

    @Override
    public long getTimestamp() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      return new Plane[0];
    }

    @Override
    public void close() {}
  };

  @Test
  public void theCropIsTheWholeImageUntilSetAndIsClippedToIt() {
    // Before any crop is set, the crop is the full 640 x 480 bounds.
    assertEquals(new Rect(0, 0, 640, 480), image.getCropRect());

    // The rectangle sticks out to the right and above: intersected with 0,0,640,480 it becomes
    // 600,0,640,100.
    Rect crop = new Rect(600, -10, 700, 100);
    image.setCropRect(crop);

    assertEquals(new Rect(600, 0, 640, 100), image.getCropRect());
    assertEquals("the rectangle given stays as it was", new Rect(600, -10, 700, 100), crop);
    // Writing into the returned rectangle must not reach the stored crop.
    image.getCropRect().set(0, 0, 1, 1);
    assertEquals("a copy is handed out", new Rect(600, 0, 640, 100), image.getCropRect());
    assertNotSame(image.getCropRect(), image.getCropRect());

    // Passing null brings back the full-image default.
    image.setCropRect(null);
    assertEquals("null resets the crop", new Rect(0, 0, 640, 480), image.getCropRect());
  }
}
