/*
 * Checks each FloatMath function against the same calculation done in float. Integer results are
 * compared exactly; the sine, cosine and exponential are compared with a small tolerance against
 * Math's double results cast to float.
 */
package android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatMathTest {
  @Test
  public void eachFunctionGivesTheFloatOfTheSameMaths() {
    assertEquals(2f, FloatMath.floor(2.7f), 0f);
    // floor rounds toward negative infinity, so -2.2 gives -3, not -2.
    assertEquals(-3f, FloatMath.floor(-2.2f), 0f);
    assertEquals(3f, FloatMath.ceil(2.2f), 0f);
    assertEquals((float) Math.sin(0.5), FloatMath.sin(0.5f), 1e-6f);
    assertEquals((float) Math.cos(0.5), FloatMath.cos(0.5f), 1e-6f);
    assertEquals(3f, FloatMath.sqrt(9f), 0f);
    assertEquals((float) Math.exp(1.5), FloatMath.exp(1.5f), 1e-5f);
    assertEquals(8f, FloatMath.pow(2f, 3f), 0f);
    assertEquals(5f, FloatMath.hypot(3f, 4f), 0f);
  }
}
