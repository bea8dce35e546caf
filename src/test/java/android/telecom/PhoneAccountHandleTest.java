/*
 * Tests PhoneAccountHandle's value semantics and parcelling. Equality, hash code and the string
 * form depend on the component and the id, and a parcel round trip through its CREATOR gives back
 * an equal handle.
 */
package android.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccountHandleTest {
  private final ComponentName component = new ComponentName("com.example", "com.example.Calls");

  @Test
  public void handlesAreEqualByComponentAndId() {
    PhoneAccountHandle handle = new PhoneAccountHandle(component, "42");

    // Separate instances with the same component and id are equal and have the same hash code.
    assertEquals(new PhoneAccountHandle(component, "42"), handle);
    assertEquals(new PhoneAccountHandle(component, "42").hashCode(), handle.hashCode());
    assertNotEquals(new PhoneAccountHandle(component, "43"), handle);
    assertNotEquals(new PhoneAccountHandle(new ComponentName("com.example", "Other"), "42"), handle);
    // Comparing with null gives false rather than throwing.
    assertNotEquals(handle, null);
    // The string form is the component's own string, a comma and a space, then the id.
    assertEquals(component + ", 42", handle.toString());
  }

  @Test
  public void aParcelRoundTripThroughTheCreatorGivesAnEqualHandle() {
    PhoneAccountHandle handle = new PhoneAccountHandle(component, "42");
    assertTrue(PhoneAccountHandle.CREATOR instanceof PhoneAccountHandleCreator);
    Parcel parcel = Parcel.obtain();

    // writeParcelable records the class with the data, so the read below finds CREATOR through the
    // class loader it is given.
    parcel.writeParcelable(handle, 0);
    parcel.setDataPosition(0);

    assertEquals(handle, parcel.readParcelable(PhoneAccountHandle.class.getClassLoader()));
    // newArray returns an array of the requested length.
    assertEquals(3, PhoneAccountHandle.CREATOR.newArray(3).length);
    parcel.recycle();
  }
}
