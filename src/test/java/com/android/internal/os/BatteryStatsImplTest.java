/*
 * Round-trips a BatteryStatsImpl through a Parcel. A start count of 7 is written and the parcel is
 * rewound, and then CREATOR must build a separate object that reads back the same count.
 */
package com.android.internal.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatsImplTest {
  @Test
  public void theCreatorReadsANewImplCarryingWhatWasWritten() {
    BatteryStatsImpl stats = new BatteryStatsImpl(null, new Handler(Looper.getMainLooper()));
    stats.mStartCount = 7;
    Parcel parcel = Parcel.obtain();
    stats.writeToParcel(parcel, 0);
    // Writing leaves the position at the end, so without rewinding the read would find no data.
    parcel.setDataPosition(0);

    BatteryStatsImpl read = BatteryStatsImpl.CREATOR.createFromParcel(parcel);

    assertNotSame(stats, read);
    assertEquals(7, read.getStartCount());
    assertEquals(4, BatteryStatsImpl.CREATOR.newArray(4).length);
    parcel.recycle();
  }
}
