/*
 * Tests TimePicker's clock and spinner delegates. spinners builds a 12-hour picker with a given
 * theme and time, records every reported change in the shared heard list, and returns its
 * TimePickerClockDelegate. Tests move the hour, minute and AM/PM controls and check the resulting
 * 24-hour time, the AM/PM control and the reported changes. The last test clicks the headers of
 * the default delegate.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Shared by every picker in a test, so in a test that builds two pickers their reports are mixed
   * in one list.
   */
  private final List<List<Integer>> heard = new ArrayList<>();

  /** A picker in spinner mode; the base theme shows AM/PM as a button, Holo as a spinner. */
  private TimePickerClockDelegate spinners(int theme, int hour, int minute) {
    // The listener is set after the time is set, so setting up the picker reports nothing.
    TimePicker picker = new TimePicker(new ContextThemeWrapper(activity, theme));
    picker.setIs24HourView(false);
    picker.setCurrentHour(hour);
    picker.setCurrentMinute(minute);
    picker.setOnTimeChangedListener((view, h, m) -> heard.add(Arrays.asList(h, m)));
    return (TimePickerClockDelegate) picker.mDelegate;
  }

  /**
   * Returns the delegate's time as 24-hour hour and minute.
   */
  private static List<Integer> time(TimePickerClockDelegate delegate) {
    return Arrays.asList(delegate.getCurrentHour(), delegate.getCurrentMinute());
  }

  @Test
  public void theHourSpinnerFlipsAmPmOnlyBetweenElevenAndTwelve() {
    TimePickerClockDelegate delegate = spinners(android.R.style.Theme_Holo_Light, 11, 30);

    // The hour spinner runs 1 to 12: going from 11 to 12 turns 11:30 into 12:30, a PM time.
    delegate.mHourSpinner.setValueInternal(12, true);
    assertEquals(Arrays.asList(12, 30), time(delegate));
    // Going from 12 to 1 does not flip again, so the time stays PM and becomes 13:30.
    delegate.mHourSpinner.setValueInternal(1, true);
    assertEquals(Arrays.asList(13, 30), time(delegate));
    delegate.mHourSpinner.setValueInternal(12, true);
    // Going back through 12 to 11 flips to AM: 12:30, then 11:30, and all four changes are
    // reported.
    delegate.mHourSpinner.setValueInternal(11, true);
    assertEquals(Arrays.asList(11, 30), time(delegate));
    assertEquals(Arrays.asList(Arrays.asList(12, 30), Arrays.asList(13, 30), Arrays.asList(12, 30),
        Arrays.asList(11, 30)), heard);
    // 0 on the AM/PM spinner means AM.
    assertEquals(0, delegate.mAmPmSpinner.getValue());

    // In 24-hour view, going from 11 to 12 leaves mIsAm alone and simply gives 12:30.
    delegate.setIs24HourView(true);
    delegate.setCurrentHour(11);
    boolean am = delegate.mIsAm;
    delegate.mHourSpinner.setValueInternal(12, true);
    assertEquals(am, delegate.mIsAm);
    assertEquals(Arrays.asList(12, 30), time(delegate));
  }

  @Test
  public void aMinuteWrapCarriesIntoTheHour() {
    TimePickerClockDelegate delegate = spinners(android.R.style.Theme_Holo_Light, 11, 59);

    // Going from 59 back to 0 carries one hour forward: 11:59 becomes 12:00, and the AM/PM spinner
    // moves to 1.
    delegate.mMinuteSpinner.setValueInternal(0, true);
    assertEquals(Arrays.asList(12, 0), time(delegate));
    assertEquals(1, delegate.mAmPmSpinner.getValue());

    // Going from 0 back to 59 carries one hour back: 11:59 again, and AM again.
    delegate.mMinuteSpinner.setValueInternal(59, true);
    assertEquals(Arrays.asList(11, 59), time(delegate));
    assertEquals(0, delegate.mAmPmSpinner.getValue());

    // A step within the hour changes only the minute, giving 11:58.
    delegate.mMinuteSpinner.setValueInternal(58, true);
    assertEquals(Arrays.asList(11, 58), time(delegate));
    assertEquals(Arrays.asList(12, 0), heard.get(0));
    assertEquals(Arrays.asList(11, 58), heard.get(heard.size() - 1));
  }

  @Test
  public void theAmPmButtonAndSpinnerToggleAndReport() {
    // Under the base theme, AM/PM is a button, and each click toggles: 9:15 becomes 21:15, and the
    // button shows the second AM/PM string.
    TimePickerClockDelegate buttoned = spinners(android.R.style.Theme, 9, 15);
    buttoned.mAmPmButton.performClick();
    assertEquals(Arrays.asList(21, 15), time(buttoned));
    assertEquals(buttoned.mAmPmStrings[1], buttoned.mAmPmButton.getText().toString());
    buttoned.mAmPmButton.performClick();
    assertEquals(Arrays.asList(9, 15), time(buttoned));

    TimePickerClockDelegate spun = spinners(android.R.style.Theme_Holo_Light, 9, 15);
    // Under Holo, moving the AM/PM spinner to 1 gives the same 21:15; heard then holds the reports
    // from both pickers, in order.
    spun.mAmPmSpinner.setValueInternal(1, true);
    assertEquals(Arrays.asList(21, 15), time(spun));
    assertEquals(1, spun.mAmPmSpinner.getValue());
    assertEquals(Arrays.asList(Arrays.asList(21, 15), Arrays.asList(9, 15), Arrays.asList(21, 15)), heard);
  }

  @Test
  public void theHeadersShowTheHoursOrTheMinutes() {
    TimePicker picker = new TimePicker(activity);
    // The picker built on the activity's own theme uses a TimePickerSpinnerDelegate.
    TimePickerSpinnerDelegate delegate = (TimePickerSpinnerDelegate) picker.mDelegate;

    // Clicking the minute header shows item 1 on the radial picker, and clicking the hour header
    // shows item 0; each click must report that it was handled.
    assertTrue(delegate.mMinuteView.performClick());
    assertEquals(1, delegate.mRadialTimePickerView.getCurrentItemShowing());
    assertTrue(delegate.mHourView.performClick());
    assertEquals(0, delegate.mRadialTimePickerView.getCurrentItemShowing());
  }
}
