/*
 * Checks, for a fixed table of service names, which ContextImpl fetcher is registered and which
 * manager class it returns. Some rows also read a private field showing what the manager was built
 * from: the application, the base ContextImpl, the package name, the main looper or user 0. Two
 * further tests cover a manager that exists only once a binder is registered with
 * ShadowServiceManager, and the window manager fetcher's cached default display. The field helpers
 * read private fields reflectively.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.LauncherApps;
import android.hardware.ConsumerIrManager;
import android.hardware.SystemSensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.media.tv.TvInputManager;
import android.net.EthernetManager;
import android.net.NetworkScoreManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.UserManager;
import android.print.PrintManager;
import android.service.fingerprint.FingerprintManager;
import android.service.persistentdata.IPersistentDataBlockService;
import android.service.persistentdata.PersistentDataBlockManager;
import android.view.Display;
import android.view.WindowManagerImpl;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SystemServicesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The rows compare manager fields against either app or impl, which shows which of the two
   * contexts the fetcher passed in.
   */
  private final ContextImpl impl = (ContextImpl) app.getBaseContext();

  @Test
  public void eachNameGetsTheManagerThatItsFetcherBuilds() throws Exception {
    // name, fetcher, manager, then field and value that show what the manager was built from
    Object[][] table = {
      {Context.ACTIVITY_SERVICE, ContextImpl$5.class, ActivityManager.class, "mContext", app},
      {Context.ALARM_SERVICE, ContextImpl$6.class, AlarmManager.class},
      {Context.AUDIO_SERVICE, ContextImpl$7.class, AudioManager.class, "mContext", impl},
      {Context.DOWNLOAD_SERVICE, ContextImpl$15.class, DownloadManager.class, "mPackageName", app.getPackageName()},
      {Context.BATTERY_SERVICE, ContextImpl$16.class, BatteryManager.class},
      {Context.SENSOR_SERVICE, ContextImpl$31.class, SystemSensorManager.class, "mMainLooper", Looper.getMainLooper()},
      {"statusbar", ContextImpl$32.class, StatusBarManager.class, "mContext", app},
      {"ethernet", ContextImpl$44.class, EthernetManager.class, "mContext", app},
      {Context.WINDOW_SERVICE, ContextImpl$45.class, WindowManagerImpl.class},
      {Context.USER_SERVICE, ContextImpl$46.class, UserManager.class, "mContext", impl},
      {Context.APP_OPS_SERVICE, ContextImpl$47.class, AppOpsManager.class, "mContext", impl},
      {Context.CAMERA_SERVICE, ContextImpl$48.class, CameraManager.class, "mContext", impl},
      {Context.LAUNCHER_APPS_SERVICE, ContextImpl$49.class, LauncherApps.class, "mContext", impl},
      {Context.RESTRICTIONS_SERVICE, ContextImpl$50.class, RestrictionsManager.class, "mContext", impl},
      {Context.PRINT_SERVICE, ContextImpl$51.class, PrintManager.class, "mContext", app},
      {Context.CONSUMER_IR_SERVICE, ContextImpl$52.class, ConsumerIrManager.class, "mPackageName", app.getPackageName()},
      {"fingerprint", ContextImpl$55.class, FingerprintManager.class, "mContext", app},
      {Context.TV_INPUT_SERVICE, ContextImpl$56.class, TvInputManager.class, "mUserId", 0},
      {"network_score", ContextImpl$57.class, NetworkScoreManager.class, "mContext", impl},
      {Context.USAGE_STATS_SERVICE, ContextImpl$58.class, UsageStatsManager.class, "mContext", app},
      {Context.JOB_SCHEDULER_SERVICE, ContextImpl$59.class, JobSchedulerImpl.class},
      {Context.PERSISTENT_DATA_BLOCK_SERVICE, ContextImpl$60.class, null},
      {Context.MEDIA_PROJECTION_SERVICE, ContextImpl$61.class, MediaProjectionManager.class, "mContext", impl},
      {Context.APPWIDGET_SERVICE, ContextImpl$62.class, AppWidgetManager.class},
    };
    // Each row holds a name, a fetcher class and a manager class (null when no manager is
    // expected), optionally followed by a field name and its expected value.
    for (Object[] row : table) {
      String name = (String) row[0];
      // Uses assertSame on class objects, so the registered fetcher must be exactly that anonymous
      // class and not a subclass of it.
      assertSame(name, row[1], ContextImpl.SYSTEM_SERVICE_MAP.get(name).getClass());
      Object manager = app.getSystemService(name);
      // A null manager maps to null, so the persistent-data-block row, which expects null, passes
      // without a NullPointerException.
      assertSame(name, row[2], manager == null ? null : manager.getClass());
      // Three-element rows check only classes. Longer rows compare row[4] with the field named by
      // row[3] using equals, so the boxed 0 for mUserId matches the boxed value read back.
      if (row.length > 3) {
        assertEquals(name, row[4], field(manager, (String) row[3]));
      }
    }
  }

  @Test
  public void persistentDataBlockManagerOnlyWhenItsBinderIsRegistered() throws Exception {
    // With no binder registered under this name, the fetcher yields no manager.
    assertNull(app.getSystemService(Context.PERSISTENT_DATA_BLOCK_SERVICE));

    // Passing a null target reads the static binderServices map declared directly on
    // ShadowServiceManager.
    Map<?, ?> services = (Map<?, ?>) field(null, ShadowServiceManager.class, "binderServices");
    Method add = ShadowServiceManager.class.getDeclaredMethod("addBinderService", Map.class, String.class, Class.class);
    add.setAccessible(true);
    // Invokes the private static addBinderService with the map, the name and the interface class,
    // which registers a binder under the name.
    add.invoke(null, services, Context.PERSISTENT_DATA_BLOCK_SERVICE, IPersistentDataBlockService.class);
    try {
      PersistentDataBlockManager manager =
          (PersistentDataBlockManager) app.getSystemService(Context.PERSISTENT_DATA_BLOCK_SERVICE);
      // A set sService shows the manager was built around the newly registered binder.
      assertNotNull(field(manager, "sService"));
    } finally {
      // The map is static, so the entry is removed in finally; otherwise a failed assertion would
      // leave the registration in place for later tests.
      services.remove(Context.PERSISTENT_DATA_BLOCK_SERVICE);
    }
  }

  @Test
  public void windowManagerUsesTheContextsDisplayElseTheKeptDefault() throws Exception {
    ContextImpl$45 fetcher = (ContextImpl$45) ContextImpl.SYSTEM_SERVICE_MAP.get(Context.WINDOW_SERVICE);
    // Clearing the cached display makes the next lookup fill it in again.
    fetcher.mDefaultDisplay = null;

    WindowManagerImpl first = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
    // The first lookup stored the default display in the fetcher, and both this manager and the
    // second lookup use that same object.
    Display kept = fetcher.mDefaultDisplay;
    assertEquals(Display.DEFAULT_DISPLAY, kept.getDisplayId());
    assertSame(kept, field(first, "mDisplay"));
    assertSame(kept, field(app.getSystemService(Context.WINDOW_SERVICE), "mDisplay"));

    Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
    ContextImpl displayContext = (ContextImpl) app.createDisplayContext(display);
    // A display context carries its own mDisplay, and its window manager uses that display rather
    // than the kept default.
    assertSame(displayContext.mDisplay, field(displayContext.getSystemService(Context.WINDOW_SERVICE), "mDisplay"));
  }

  /**
   * Looks up name on target's class, then on each superclass in turn. It rethrows the last
   * NoSuchFieldException after searching the class whose superclass is Object, so Object itself is
   * never searched. For example, a field declared in the direct parent is found on the second
   * pass. target must not be null.
   */
  private static Object field(Object target, String name) throws Exception {
    for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
      try {
        return field(target, type, name);
      } catch (NoSuchFieldException e) {
        if (type.getSuperclass() == Object.class) {
          throw e;
        }
      }
    }
  }

  private static Object field(Object target, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    // Reads a field of any access level; target is null for a static field.
    return field.get(target);
  }
}
