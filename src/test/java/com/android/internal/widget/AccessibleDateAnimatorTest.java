/*
 * Checks how the date picker's animator fills accessibility events, using a DatePicker built in an
 * activity with the animator found inside it by id. For a window state change the animator must
 * replace any text with the picker's date, shown with weekday and year, and report the event
 * handled. For other event types the text is left as it was.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.accessibility.AccessibilityEvent;
import android.widget.DatePicker;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibleDateAnimatorTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final DatePicker picker = new DatePicker(activity);
  private final AccessibleDateAnimator animator =
      (AccessibleDateAnimator) picker.findViewById(com.android.internal.R.id.animator);

  @Test
  public void aWindowStateEventCarriesThePickersDateWithWeekdayAndYear() {
    picker.updateDate(2015, Calendar.MARCH, 14);
    Calendar date = Calendar.getInstance();
    // Calendar.getInstance keeps the current time of day, which the date-only format ignores, so
    // both sides name the same day.
    date.set(2015, Calendar.MARCH, 14);
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    event.getText().add("earlier text");

    assertTrue(animator.dispatchPopulateAccessibilityEvent(event));

    String expected = DateUtils.formatDateTime(activity, date.getTimeInMillis(),
        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    // The earlier text is gone, so the animator clears the list before adding the date.
    assertEquals(Collections.singletonList(expected), event.getText());
  }

  @Test
  public void otherEventsGoToTheSuperclass() {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
    event.getText().add("earlier text");

    assertFalse(animator.dispatchPopulateAccessibilityEvent(event));

    // The false result and unchanged list show that nothing was added for this event type.
    assertEquals(Arrays.asList("earlier text"), event.getText());
  }
}
