/*
 * Tests callbacks held by PhoneWindowManager without running its init. The Policy subclass sets
 * the context, handler, settings observer and window manager functions itself. It also overrides
 * the methods the callbacks call, so each call is appended to asked instead of acting. The window
 * manager functions are a proxy whose getWindowManagerLock returns Policy.lock, which lets a test
 * tell whether the system UI update ran while holding it. Each test then triggers one callback and
 * checks asked, handler messages or dialog behaviour.
 */
package com.android.internal.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputChannel;
import android.view.InputEventReceiver;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManagerPolicy;
import android.view.accessibility.AccessibilityEvent;
import com.android.internal.policy.impl.keyguard.KeyguardServiceDelegate;
import com.android.internal.widget.LockPatternUtils;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneWindowManagerTest {
  /** The policy with the fields its init sets, recording what the callbacks ask of it. */
  static class Policy extends PhoneWindowManager {
    /**
     * Records calls in order: bar windows, close reasons, marker strings, and the system UI flags
     * seen at each visibility update.
     */
    final List<Object> asked = new ArrayList<>();
    final Object lock = new Object();

    Policy() {
      mContext = RuntimeEnvironment.getApplication();
      mHandler = new PolicyHandler();
      mSettingsObserver = new SettingsObserver(mHandler);
      // Every other proxy method returns null, so a call to one with a primitive result would
      // throw a NullPointerException on unboxing.
      mWindowManagerFuncs = (WindowManagerPolicy.WindowManagerFuncs) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {WindowManagerPolicy.WindowManagerFuncs.class},
          (proxy, method, args) -> method.getName().equals("getWindowManagerLock") ? lock : null);
    }

    @Override
    void requestTransientBars(WindowState bar) {
      asked.add(bar);
    }

    @Override
    void sendCloseSystemWindows(String reason) {
      asked.add(reason);
    }

    @Override
    void startDockOrHome() {
      asked.add("home");
    }

    @Override
    public void updateSettings() {
      asked.add("settings");
    }

    @Override
    void updateRotation(boolean alwaysSendConfiguration) {}

    @Override
    int updateSystemUiVisibilityLw() {
      // Adds two entries, the lock marker and the current mLastSystemUiFlags, and returns 0.
      asked.addAll(Arrays.asList(Thread.holdsLock(lock) ? "visibility under lock" : "visibility", mLastSystemUiFlags));
      return 0;
    }
  }

  private final Application context = RuntimeEnvironment.getApplication();
  private final Policy policy = new Policy();

  private static WindowManagerPolicy.WindowState window() {
    return (WindowManagerPolicy.WindowState) Proxy.newProxyInstance(PhoneWindowManagerTest.class.getClassLoader(),
        new Class<?>[] {WindowManagerPolicy.WindowState.class},
        (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
  }

  @Test
  public void theDrawCallbackTellsThePolicyHandler() {
    policy.mWindowManagerDrawCallback.run();

    assertTrue(policy.mHandler.hasMessages(PhoneWindowManager.MSG_WINDOW_MANAGER_DRAWN_COMPLETE));
  }

  @Test
  public void swipesShowTheBarOnThatEdge() {
    PhoneWindowManager$7 gestures = new PhoneWindowManager$7(policy);
    gestures.onSwipeFromTop();
    gestures.onSwipeFromBottom();
    gestures.onSwipeFromRight();
    // Before any bar is set, swipes ask for nothing.
    assertTrue(policy.asked.isEmpty());

    policy.mStatusBar = window();
    policy.mNavigationBar = window();
    policy.mNavigationBarOnBottom = true;
    gestures.onSwipeFromTop();
    gestures.onSwipeFromRight();
    gestures.onSwipeFromBottom();
    policy.mNavigationBarOnBottom = false;
    gestures.onSwipeFromBottom();
    gestures.onSwipeFromRight();

    // Top asks for the status bar. With the navigation bar on the bottom only the bottom swipe
    // asks for it, and otherwise only the right swipe does.
    assertEquals(Arrays.asList(policy.mStatusBar, policy.mNavigationBar, policy.mNavigationBar), policy.asked);
  }

  @Test
  public void aSuccessfulKeyguardExitClosesSystemWindowsAndGoesHome() {
    new PhoneWindowManager$8(policy).onKeyguardExitResult(false);
    assertTrue(policy.asked.isEmpty());

    new PhoneWindowManager$8(policy).onKeyguardExitResult(true);
    // A false result does nothing; true closes system windows with the reason homekey and then
    // goes home, in that order.
    assertEquals(Arrays.asList("homekey", "home"), policy.asked);
  }

  @Test
  public void theFactoryBuildsTheHideNavigationReceiver() {
    InputChannel channel = new InputChannel();

    InputEventReceiver receiver = policy.mHideNavInputEventReceiverFactory.createInputEventReceiver(channel, Looper.getMainLooper());

    assertSame(PhoneWindowManager.HideNavInputEventReceiver.class, receiver.getClass());
    // this$0 must be the policy, so the receiver's events reach this instance.
    assertSame(policy, ((PhoneWindowManager.HideNavInputEventReceiver) receiver).this$0);
  }

  @Test
  public void dreamingReachesTheKeyguardWhenThereIsOne() {
    // With no keyguard delegate set, a dream broadcast must be ignored without failing.
    policy.mDreamReceiver.onReceive(context, new Intent(Intent.ACTION_DREAMING_STARTED));
    List<String> heard = new ArrayList<>();
    policy.mKeyguardDelegate = new KeyguardServiceDelegate(context, new LockPatternUtils(context)) {
      @Override
      public void onDreamingStarted() {
        heard.add("started");
      }

      @Override
      public void onDreamingStopped() {
        heard.add("stopped");
      }
    };

    policy.mDreamReceiver.onReceive(context, new Intent(Intent.ACTION_DREAMING_STARTED));
    policy.mDreamReceiver.onReceive(context, new Intent(Intent.ACTION_DREAMING_STOPPED));
    policy.mDreamReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));

    // Screen on is not a dream action, so only started and stopped are heard.
    assertEquals(Arrays.asList("started", "stopped"), heard);
  }

  @Test
  public void aUserSwitchRereadsSettingsAndUpdatesSystemUiUnderTheLock() {
    policy.mLastSystemUiFlags = 7;
    policy.mMultiuserReceiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
    // The multiuser receiver ignores other actions.
    assertTrue(policy.asked.isEmpty());

    policy.mMultiuserReceiver.onReceive(context, new Intent(Intent.ACTION_USER_SWITCHED));

    // A user switch rereads settings first and then updates system UI while holding the lock. The
    // recorded 0 shows the flags were reset from 7 before that update.
    assertEquals(Arrays.asList("settings", "visibility under lock", 0), policy.asked);
  }

  @Test
  public void theBootMessageDialogSwallowsAllInput() {
    policy.showBootMessage("Starting", true);
    // The dialog is created and shown through the handler, so the looper must idle before
    // mBootMsgDialog is read.
    ShadowLooper.idleMainLooper();
    PhoneWindowManager$22$1 dialog = (PhoneWindowManager$22$1) policy.mBootMsgDialog;
    assertTrue(dialog.isShowing());
    List<Object> reached = new ArrayList<>();
    dialog.setOnKeyListener((d, code, event) -> reached.add(event));
    dialog.getWindow().getDecorView().setOnTouchListener((view, event) -> reached.add(event));
    long now = SystemClock.uptimeMillis();
    KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);

    assertTrue(dialog.dispatchKeyEvent(key));
    assertTrue(dialog.dispatchKeyShortcutEvent(key));
    assertTrue(dialog.dispatchTouchEvent(touch));
    assertTrue(dialog.dispatchTrackballEvent(touch));
    assertTrue(dialog.dispatchGenericMotionEvent(touch));
    assertTrue(dialog.dispatchPopulateAccessibilityEvent(AccessibilityEvent.obtain()));

    // Each dispatch returns true and no listener was reached, so the dialog consumes input ahead
    // of its listeners and stays up after a back key.
    assertEquals(Collections.emptyList(), reached);
    assertTrue(dialog.isShowing());
  }
}
