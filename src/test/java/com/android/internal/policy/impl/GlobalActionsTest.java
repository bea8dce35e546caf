/*
 * Exercises GlobalActions by calling its receivers, phone listener, settings observer and handler
 * directly, with a null second constructor argument. As used here, handler message 0 dismisses the
 * dialog, 1 refreshes its list and 2 shows it; tests see them through hasMessages or by idling the
 * main looper. Refreshes are counted by a DataSetObserver registered on mAdapter after the dialog
 * is created. The settings and user actions, the bug-report confirmation and the dialog's runnable
 * are built from their classes and pressed or run directly.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class GlobalActionsTest {
  private final Application context = RuntimeEnvironment.getApplication();
  private final GlobalActions actions = new GlobalActions(context, null);
  /**
   * Counts adapter changes since countRefreshes registered; it starts at zero in each test because
   * JUnit makes a new instance per test.
   */
  private int refreshed;

  /** Builds the menu as showing it does, and counts the refreshes of its list. */
  private GlobalActions.GlobalActionsDialog menu() {
    GlobalActions.GlobalActionsDialog dialog = actions.createDialog();
    countRefreshes();
    return dialog;
  }

  private void countRefreshes() {
    actions.mAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        refreshed++;
      }
    });
  }

  @Test
  public void closingSystemDialogsDismissesTheMenuUnlessItsOwnReason() {
    Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    // A close request carrying the menu's own reason must not queue a dismiss.
    actions.mBroadcastReceiver.onReceive(context, close.putExtra("reason", "globalactions"));
    assertFalse(actions.mHandler.hasMessages(0));

    actions.mBroadcastReceiver.onReceive(context, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    assertTrue(actions.mHandler.hasMessages(0));
    // Clearing the queued dismiss lets the screen-off case show on its own that it queues one,
    // whatever its reason extra.
    actions.mHandler.removeMessages(0);
    actions.mBroadcastReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_OFF).putExtra("reason", "power"));
    assertTrue(actions.mHandler.hasMessages(0));
  }

  @Test
  public void theEndOfEmergencyCallbackModeTurnsAirplaneModeOnWhenAwaited() {
    Intent ended = new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED").putExtra("PHONE_IN_ECM_STATE", false);
    actions.mBroadcastReceiver.onReceive(context, ended);
    // Without mIsWaitingForEcmExit set, the end of the mode leaves the airplane setting at its
    // default 0.
    assertEquals(0, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));

    actions.mIsWaitingForEcmExit = true;
    actions.mBroadcastReceiver.onReceive(context,
        new Intent("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED").putExtra("PHONE_IN_ECM_STATE", true));
    // A true state extra means the phone is still in the mode, so the wait flag stays set.
    assertTrue(actions.mIsWaitingForEcmExit);

    actions.mBroadcastReceiver.onReceive(context, ended);
    assertFalse(actions.mIsWaitingForEcmExit);
    // Only the end of the mode while waiting clears the flag and writes 1 to the airplane setting,
    // and it queues no dismiss.
    assertEquals(1, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
    assertFalse(actions.mHandler.hasMessages(0));
  }

  @Test
  public void aRingerModeChangeAsksForARefresh() {
    actions.mRingerModeReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
    // The ringer receiver ignores other actions; only the ringer-mode action queues refresh
    // message 1.
    assertFalse(actions.mHandler.hasMessages(1));

    actions.mRingerModeReceiver.onReceive(context, new Intent("android.media.RINGER_MODE_CHANGED"));
    assertTrue(actions.mHandler.hasMessages(1));
  }

  @Test
  public void theHandlerShowsRefreshesAndDismissesTheMenu() {
    actions.mHandler.sendEmptyMessage(2);
    // The messages run on the main looper, so it must be idled before mDialog holds the shown
    // dialog.
    ShadowLooper.idleMainLooper();
    GlobalActions.GlobalActionsDialog shown = actions.mDialog;
    assertTrue(shown.isShowing());

    // Registered after showing, so only the refresh message below is counted.
    countRefreshes();
    actions.mHandler.sendEmptyMessage(1);
    ShadowLooper.idleMainLooper();
    assertEquals(1, refreshed);

    actions.mHandler.sendEmptyMessage(0);
    ShadowLooper.idleMainLooper();
    assertFalse(shown.isShowing());
    // Dismissing also clears mDialog, as well as hiding the dialog.
    assertNull(actions.mDialog);
  }

  @Test
  public void theServiceStateSetsTheAirplaneToggleOnlyWithTelephony() {
    menu();
    ServiceState off = new ServiceState();
    off.setState(ServiceState.STATE_POWER_OFF);
    actions.mHasTelephony = false;
    actions.mPhoneStateListener.onServiceStateChanged(off);
    assertEquals(GlobalActions.ToggleAction.State.Off, actions.mAirplaneState);
    // Without telephony the service state is ignored: the state stays Off and the list is not
    // refreshed.
    assertEquals(0, refreshed);

    actions.mHasTelephony = true;
    actions.mPhoneStateListener.onServiceStateChanged(off);
    // With telephony, power-off service is read as airplane mode on, which sets both the stored
    // state and the toggle and refreshes once.
    assertEquals(GlobalActions.ToggleAction.State.On, actions.mAirplaneState);
    assertEquals(GlobalActions.ToggleAction.State.On, actions.mAirplaneModeOn.mState);
    assertEquals(1, refreshed);

    ServiceState out = new ServiceState();
    out.setState(ServiceState.STATE_OUT_OF_SERVICE);
    actions.mPhoneStateListener.onServiceStateChanged(out);
    assertEquals(GlobalActions.ToggleAction.State.Off, actions.mAirplaneModeOn.mState);
    // Any other state, here out of service, turns the toggle Off and refreshes again, making two.
    assertEquals(2, refreshed);
  }

  @Test
  public void anAirplaneSettingChangeReachesTheMenu() {
    menu();
    actions.mHasTelephony = false;
    Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);

    // Writing the setting alone changes nothing until onChange reads it back, and this path
    // applies even with mHasTelephony false.
    actions.mAirplaneModeObserver.onChange(false);

    assertEquals(GlobalActions.ToggleAction.State.On, actions.mAirplaneState);
    assertEquals(GlobalActions.ToggleAction.State.On, actions.mAirplaneModeOn.mState);
  }

  @Test
  public void theSettingsAndUserActionsStartTheirTargetAndSayWhereTheyShow() {
    GlobalActions$4 settings = (GlobalActions$4) actions.getSettingsAction();
    // Resource ids are checked only by type, so the test does not depend on which icon or text is
    // chosen.
    assertEquals("drawable", context.getResources().getResourceTypeName(settings.mIconResId));
    assertEquals("string", context.getResources().getResourceTypeName(settings.mMessageResId));
    settings.onPress();
    Intent started = ((ShadowApplication) Shadow.extract(context)).getNextStartedActivity();
    assertEquals(Settings.ACTION_SETTINGS, started.getAction());
    // The flags must be exactly NEW_TASK plus CLEAR_TOP, and an activity started from an
    // application context needs NEW_TASK.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    assertTrue(settings.showDuringKeyguard());
    assertTrue(settings.showBeforeProvisioning());

    // The host's activity manager answers nothing, so the switch itself is not seen here.
    GlobalActions$6 user = new GlobalActions$6(actions, 0, null, "Other", new UserInfo(10, "Other", 0));
    user.onPress();
    // The user action is shown on the keyguard but not before provisioning, the reverse of the
    // settings action's second answer.
    assertTrue(user.showDuringKeyguard());
    assertFalse(user.showBeforeProvisioning());
  }

  @Test
  public void confirmingABugReportRunsItHalfASecondLater() {
    // Idling first runs pending work, so the only task scheduled afterwards is the one the click
    // posts.
    ShadowLooper.idleMainLooper();
    long clicked = SystemClock.uptimeMillis();

    new GlobalActions$3$1(new GlobalActions$3(actions, 0, 0)).onClick(null, DialogInterface.BUTTON_POSITIVE);

    ShadowPausedLooper looper = Shadow.extract(actions.mHandler.getLooper());
    // Example: a click at uptime 1000 ms must schedule the report for 1500 ms; the paused looper
    // gives the next task's time without running it.
    assertEquals(clicked + 500, looper.getNextScheduledTaskTime().toMillis());
  }

  @Test
  public void theDialogsRunnableDismissesIt() {
    GlobalActions.GlobalActionsDialog dialog = menu();
    dialog.show();

    // Run on the test thread, the runnable must hide a dialog that show() made visible.
    new GlobalActions$GlobalActionsDialog$1(dialog).run();

    assertFalse(dialog.isShowing());
  }
}
