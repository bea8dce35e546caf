/*
 * Tests the callbacks of AudioService on a service made without its real constructor, as the class
 * comment explains. The test constructor builds the service and its AudioHandler, then writes in
 * the fields the callbacks read. Each test drives one callback object directly: the media-server
 * error callback, the Bluetooth profile listener, a volume-controller death callback, the
 * sound-effect player listeners and the subtitle anchor. It then checks fields on the service or
 * messages queued on the shared handler. Messages are only looked for with hasMessages and are
 * never run, so they pile up on the handler for the rest of a test.
 */
package android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.PowerManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The real AudioService constructor needs the system's settings provider and audio natives, so
 * the service here is made with the host's no-argument constructor and given the fields that the
 * callbacks read, as its constructor would set them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Robolectric's application stands in for the system context; it is written into mContext and
   * also supplies the PowerManager for the wake lock.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final AudioService service;
  private final AudioService.AudioHandler handler;
  /**
   * A single remote device instance is used throughout, because assertSame and hasMessages(what,
   * object) compare by identity, not by address.
   */
  private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

  public AudioServiceTest() throws Exception {
    // Only the no-argument constructor is used, so every field the callbacks touch starts at its
    // Java default unless it is set below.
    service = AudioService.class.getDeclaredConstructor().newInstance();
    // AudioHandler is an inner class, so it is created against this service, and its outer
    // instance is the same service the callbacks post through.
    handler = service.new AudioHandler();
    // The callbacks post to mAudioHandler, so this assignment is what lets hasMessages on handler
    // see their messages.
    service.mAudioHandler = handler;
    set("mContext", context);
    set("mConnectedDevices", new HashMap<Integer, String>());
    set("mScoClients", new ArrayList<>());
    set("mA2dpAvrcpLock", new Object());
    set("mVolumeController", new AudioService.VolumeController());
    set("mCurAudioRoutes", new AudioRoutesInfo());
    service.mAudioEventWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "handleAudioEvent");
  }

  /**
   * Writes a field through reflection when the test cannot reach it directly. getDeclaredField
   * looks only at AudioService itself, so a wrong or inherited name throws NoSuchFieldException
   * from the test constructor, and then every test fails.
   */
  private void set(String name, Object value) throws Exception {
    Field field = AudioService.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(service, value);
  }

  @Test
  public void aMediaServerErrorPostsTheServerDiedMessage() {
    // The callback is built directly against the service, so its posts go to handler.
    AudioService$1 callback = new AudioService$1(service);

    // A status of 1 is not AUDIO_STATUS_SERVER_DIED, so nothing is posted; only the server-died
    // status queues MSG_MEDIA_SERVER_DIED.
    callback.onError(1);
    assertFalse(handler.hasMessages(AudioService.MSG_MEDIA_SERVER_DIED));

    callback.onError(AudioSystem.AUDIO_STATUS_SERVER_DIED);
    assertTrue(handler.hasMessages(AudioService.MSG_MEDIA_SERVER_DIED));
  }

  /**
   * Builds a shadowed headset that reports the given devices as connected; called with no
   * arguments, it reports none.
   */
  private BluetoothHeadset headset(BluetoothDevice... connected) {
    BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    for (BluetoothDevice each : connected) {
      ((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(each);
    }
    return headset;
  }

  @Test
  public void aConnectedHeadsetIsKeptWithItsDeviceAndStartsOrStopsScoByStateAndMode() {
    AudioService$2 listener = new AudioService$2(service);
    BluetoothHeadset headset = headset(device);
    ((ShadowBluetoothHeadset) Shadow.extract(headset)).setVoiceRecognitionSupported(true);
    // An activation request in voice-recognition mode, on a headset that supports voice
    // recognition, is expected to move the state to SCO_STATE_ACTIVE_INTERNAL and connect the
    // audio.
    service.mScoAudioState = AudioService.SCO_STATE_ACTIVATE_REQ;
    service.mScoAudioMode = AudioService.SCO_MODE_VR;

    listener.onServiceConnected(BluetoothProfile.HEADSET, headset);

    assertSame(headset, service.mBluetoothHeadset);
    assertSame(device, service.mBluetoothHeadsetDevice);
    assertEquals(AudioService.SCO_STATE_ACTIVE_INTERNAL, service.mScoAudioState);
    assertTrue(headset.isAudioConnected(device));
    assertFalse(handler.hasMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED));

    // Connecting again while a deactivation is pending disconnects the audio, and no failure is
    // reported.
    service.mScoAudioState = AudioService.SCO_STATE_DEACTIVATE_REQ;
    listener.onServiceConnected(BluetoothProfile.HEADSET, headset);
    assertFalse(headset.isAudioConnected(device));
    assertFalse(handler.hasMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED));

    // The same activation request in raw mode fails this time, and the failure shows up as
    // MSG_BT_HEADSET_CNCT_FAILED on the handler.
    service.mScoAudioState = AudioService.SCO_STATE_ACTIVATE_REQ;
    service.mScoAudioMode = AudioService.SCO_MODE_RAW;
    listener.onServiceConnected(BluetoothProfile.HEADSET, headset);
    assertTrue("a request that fails reports the failure", handler.hasMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED));
  }

  @Test
  public void aHeadsetWithoutDevicesClearsTheDeviceAndAnIdleScoStateRequestsNothing() {
    AudioService$2 listener = new AudioService$2(service);
    // A stale device is set first so that the test can see the empty headset clear it.
    service.mBluetoothHeadsetDevice = device;

    listener.onServiceConnected(BluetoothProfile.HEADSET, headset());

    assertNull(service.mBluetoothHeadsetDevice);
    assertFalse(handler.hasMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED));

    // With no connected device, an activation request has nothing to ask, so the listener reports
    // a connect failure.
    service.mScoAudioState = AudioService.SCO_STATE_ACTIVATE_REQ;
    listener.onServiceConnected(BluetoothProfile.HEADSET, headset());
    assertTrue("no device to ask", handler.hasMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED));

    listener.onServiceDisconnected(BluetoothProfile.HEADSET);
    assertNull(service.mBluetoothHeadset);
  }

  @Test
  public void a2dpConnectQueuesTheSinkStateAndDisconnectMakesTheDeviceUnavailable() {
    AudioService$2 listener = new AudioService$2(service);
    // A shadowed A2DP proxy with the device in STATE_CONNECTED is what makes the listener queue a
    // sink-state message for it.
    BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(device, BluetoothProfile.STATE_CONNECTED);

    listener.onServiceConnected(BluetoothProfile.A2DP, a2dp);

    assertSame(a2dp, service.mA2dp);
    assertTrue(handler.hasMessages(AudioService.MSG_SET_A2DP_SINK_CONNECTION_STATE, device));

    // The connected-devices map is seeded by hand so that the disconnect has an A2DP output entry
    // to remove.
    service.mConnectedDevices.put(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, device.getAddress());
    listener.onServiceDisconnected(BluetoothProfile.A2DP);
    assertNull(service.mA2dp);
    assertFalse(service.mConnectedDevices.containsKey(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP));
  }

  @Test
  public void a2dpSinkConnectQueuesTheSourceStateAndDisconnectMakesTheSourceUnavailable() {
    AudioService$2 listener = new AudioService$2(service);
    // A hand-made sink profile; it reports the one device as connected for every query, whatever
    // states are asked for.
    BluetoothProfile sink = new BluetoothProfile() {
      @Override
      public List<BluetoothDevice> getConnectedDevices() {
        return Collections.singletonList(device);
      }

      @Override
      public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return getConnectedDevices();
      }

      @Override
      public int getConnectionState(BluetoothDevice each) {
        return STATE_CONNECTED;
      }
    };

    listener.onServiceConnected(BluetoothProfile.A2DP_SINK, sink);
    assertTrue(handler.hasMessages(AudioService.MSG_SET_A2DP_SRC_CONNECTION_STATE, device));

    // As in the A2DP case, the map entry is seeded so that the sink disconnect has an input entry
    // to drop.
    service.mConnectedDevices.put(AudioSystem.DEVICE_IN_BLUETOOTH_A2DP, device.getAddress());
    listener.onServiceDisconnected(BluetoothProfile.A2DP_SINK);
    assertFalse(service.mConnectedDevices.containsKey(AudioSystem.DEVICE_IN_BLUETOOTH_A2DP));
  }

  /**
   * Each call returns a new stub with empty callbacks, so two calls give two distinct binders that
   * the death callback can tell apart.
   */
  private static IVolumeController controller() {
    return new IVolumeController.Stub() {
      @Override
      public void displaySafeVolumeWarning(int flags) {}

      @Override
      public void volumeChanged(int streamType, int flags) {}

      @Override
      public void masterVolumeChanged(int flags) {}

      @Override
      public void masterMuteChanged(int flags) {}

      @Override
      public void setLayoutDirection(int layoutDirection) {}

      @Override
      public void dismiss() {}
    };
  }

  @Test
  public void theDeathOfTheCurrentVolumeControllerUnregistersItAndNoOther() {
    ((ShadowApplication) Shadow.extract(RuntimeEnvironment.getApplication()))
        .grantPermissions(android.Manifest.permission.STATUS_BAR_SERVICE);
    IVolumeController current = controller();
    service.mVolumeController.setController(current);

    // A death notice for a controller that is not the current one leaves mController unchanged.
    new AudioService$3(service, controller()).binderDied();
    assertSame(current, service.mVolumeController.mController);

    // A death notice for the current controller clears it, leaving no controller.
    new AudioService$3(service, current).binderDied();
    assertNull(service.mVolumeController.mController);
  }

  @Test
  public void soundEffectPlayersAreCleanedUpOnCompletionAndOnError() {
    // Both players are new and unprepared; the test only checks that each listener releases its
    // player into the END state.
    MediaPlayer completed = new MediaPlayer();
    MediaPlayer failed = new MediaPlayer();

    new AudioService$AudioHandler$1(handler).onCompletion(completed);
    // onError returns true, which by the MediaPlayer contract marks the error as handled.
    assertTrue(new AudioService$AudioHandler$2(handler).onError(failed, 1, 0));

    assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(completed)).getState());
    assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(failed)).getState());
  }

  @Test
  public void theSubtitleAnchorUsesTheMainLooperAndIgnoresWidgets() {
    // The anchor accepts a null widget without complaint, and its looper is always the main
    // looper, whatever player it was built for.
    MediaPlayer$3 anchor = new MediaPlayer$3(new MediaPlayer());

    anchor.setSubtitleWidget(null);

    assertSame(android.os.Looper.getMainLooper(), anchor.getSubtitleLooper());
  }
}
