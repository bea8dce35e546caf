/*
 * Tests that binder calls on a VoiceInteractionSession reach its task and lifecycle callbacks. The
 * session records the four callbacks in order in heard, and keeps the other abstract methods
 * empty. The test makes the four calls through mSession, checks that nothing ran yet, and then
 * runs the main looper.
 */
package android.service.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceInteractionSessionTest {
  private final List<Object> heard = new ArrayList<>();
  /**
   * The confirm, command and cancel methods must be implemented, but are left empty because
   * nothing here calls them.
   */
  private final VoiceInteractionSession session = new VoiceInteractionSession(RuntimeEnvironment.getApplication()) {
    @Override
    public void onConfirm(Caller caller, Request request, CharSequence prompt, Bundle extras) {}

    @Override
    public void onCommand(Caller caller, Request request, String command, Bundle extras) {}

    @Override
    public void onCancel(Request request) {}

    @Override
    public void onTaskStarted(Intent intent, int taskId) {
      heard.addAll(Arrays.asList("started", intent, taskId));
    }

    @Override
    public void onTaskFinished(Intent intent, int taskId) {
      heard.addAll(Arrays.asList("finished", intent, taskId));
    }

    @Override
    public void onCloseSystemDialogs() {
      heard.add("close");
    }

    @Override
    public void onDestroy() {
      heard.add("destroy");
    }
  };

  @Test
  public void binderCallsReachTheSessionOnItsLooper() throws Exception {
    Intent intent = new Intent("go");

    // The calls go through mSession, the session's binder-side interface, rather than the
    // callbacks themselves.
    session.mSession.taskStarted(intent, 7);
    session.mSession.taskFinished(intent, 8);
    session.mSession.closeSystemDialogs();
    session.mSession.destroy();
    // Nothing has run yet: the calls are queued, not carried out in line.
    assertTrue(heard.isEmpty());
    // Idling the main looper delivers the queued calls in the order they were made.
    ShadowLooper.idleMainLooper();

    assertEquals(Arrays.asList("started", intent, 7, "finished", intent, 8, "close", "destroy"), heard);
  }
}
