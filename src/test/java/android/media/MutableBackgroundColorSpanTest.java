/*
 * Tests MutableBackgroundColorSpan. One test checks that the colour set after construction wins
 * everywhere: in the getter, in the painted TextPaint and in a parcel round trip. The other checks
 * that a spanned string parcelled through TextUtils comes back with a background-colour span of
 * the same colour.
 */
package android.media;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MutableBackgroundColorSpanTest {
  @Test
  public void theColourSetIsReadPaintedAndParcelled() {
    // The colour given to the constructor is replaced at once, so every check below must see the
    // later value.
    MutableBackgroundColorSpan span = new MutableBackgroundColorSpan(0xff00ff00);
    span.setBackgroundColor(0xff112233);
    TextPaint paint = new TextPaint();

    span.updateDrawState(paint);

    assertEquals(0xff112233, span.getBackgroundColor());
    assertEquals(0xff112233, paint.bgColor);
    // 12 is the span type id that TextUtils writes ahead of the span's own data when parcelling.
    assertEquals(12, span.getSpanTypeId());

    Parcel parcel = Parcel.obtain();
    span.writeToParcel(parcel, 0);
    // The parcel is rewound before reading; without this, the read would start past the written
    // colour.
    parcel.setDataPosition(0);
    assertEquals(0xff112233, new MutableBackgroundColorSpan(parcel).getBackgroundColor());
    parcel.recycle();
  }

  @Test
  public void textParcelledWithTheSpanKeepsItsBackgroundColour() {
    SpannableString text = new SpannableString("cue");
    // The span covers the whole three-character string, so the lookup over 0 to 3 below must find
    // it.
    text.setSpan(new MutableBackgroundColorSpan(0xff112233), 0, 3, 0);
    Parcel parcel = Parcel.obtain();

    TextUtils.writeToParcel(text, parcel, 0);
    parcel.setDataPosition(0);
    Spanned read = (Spanned) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);

    // The lookup is by BackgroundColorSpan; exactly one span must come back, and it must keep its
    // colour.
    BackgroundColorSpan[] spans = read.getSpans(0, 3, BackgroundColorSpan.class);
    assertEquals(1, spans.length);
    assertEquals(0xff112233, spans[0].getBackgroundColor());
    parcel.recycle();
  }
}
