/*
 * Reacts to Bluetooth profile proxies connecting and disconnecting on behalf of the owning
 * AudioService. On connect it stores the headset or A2DP proxy in the service and reads the first
 * connected device. It then either replays a pending SCO request or queues a connection-state
 * message for the audio handler. On disconnect it drops the stored proxy and marks any recorded
 * A2DP output or input device unavailable. The public callbacks go through static helpers that
 * lazily bootstrap call sites with Robolectric's InvokeDynamicSupport, each targeting a private
 * $$robo$$ method with the real body, and the nested Linkage array caches each resolved site,
 * handle or failure once per cell.
 */
package android.media;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioService$2
            implements BluetoothProfile.ServiceListener, ShadowedObject {
        /**
         * Per-instance data from the init call site. $$robo$init sets it once and $$robo$getData
         * returns it.
         */
        public transient Object __robo_data__;
        /**
         * Owning service. Its locks, proxy fields, SCO state and handler are all reached through
         * this reference, so it must be set before either callback runs.
         */
        AudioService audioService;
    /**
     * Lock use depends on the profile. HEADSET holds mScoClients. A2DP holds mA2dpAvrcpLock and
     * then mConnectedDevices, nested in that order, which other code taking both should keep to
     * avoid deadlock. A2DP_SINK holds only mConnectedDevices. Every other profile is ignored.
     */
    private final void $$robo$$android_media_AudioService_2$onServiceConnected(int profile, BluetoothProfile proxy) {
        switch(profile) {
            case BluetoothProfile.HEADSET: {
                synchronized(this.audioService.mScoClients) {
                    // A pending connect-failed message is cleared before the state is re-evaluated, so an old one
                    // cannot run against the new proxy.
                    this.audioService.mAudioHandler.removeMessages(AudioService.MSG_BT_HEADSET_CNCT_FAILED);
                    // The proxy is stored before devices are read, so the service holds the new
                    // headset even when no device is connected.
                    this.audioService.mBluetoothHeadset = (BluetoothHeadset)proxy;
                    List deviceList = this.audioService.mBluetoothHeadset.getConnectedDevices();
                    // Only the first connected device is used. An empty list clears the stored
                    // device instead of keeping the previous one.
                    if(deviceList.size() > 0) {
                        this.audioService.mBluetoothHeadsetDevice = (BluetoothDevice)deviceList.get(0);
                    }
                    else {
                        this.audioService.mBluetoothHeadsetDevice = null;
                    }
                    // Runs after the device field is refreshed, so the check works against the
                    // current headset.
                    this.audioService.checkScoAudioState();
                    // The method goes on only for the activate and deactivate request states. For
                    // any other state it returns right after the refresh, posting nothing.
                    if(this.audioService.mScoAudioState != AudioService.SCO_STATE_ACTIVATE_REQ && this.audioService.mScoAudioState != AudioService.SCO_STATE_DEACTIVATE_REQ && this.audioService.mScoAudioState != AudioService.SCO_STATE_DEACTIVATE_EXT_REQ) {
                        return;
                    }
                    boolean status = false;
                    // With no device, status stays false, so the connect-failed message is posted below.
                    if(this.audioService.mBluetoothHeadsetDevice != null) {
                        // Example: with state ACTIVATE_REQ, a device present and mode VR, the
                        // state becomes ACTIVE_INTERNAL and status takes the result of
                        // startVoiceRecognition.
                        switch(this.audioService.mScoAudioState) {
                            case AudioService.SCO_STATE_ACTIVATE_REQ: {
                                // The active state is set before the request is made and stays set
                                // even if the request fails.
                                this.audioService.mScoAudioState = AudioService.SCO_STATE_ACTIVE_INTERNAL;
                                // The raw, virtual call and voice recognition modes choose which
                                // request is made. Any other mode leaves status false.
                                if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_RAW) {
                                    status = this.audioService.mBluetoothHeadset.connectAudio();
                                }
                                else if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_VIRTUAL_CALL) {
                                    status = this.audioService.mBluetoothHeadset.startScoUsingVirtualVoiceCall(this.audioService.mBluetoothHeadsetDevice);
                                }
                                else if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_VR) {
                                    status = this.audioService.mBluetoothHeadset.startVoiceRecognition(this.audioService.mBluetoothHeadsetDevice);
                                }
                                break;
                            }
                            // The external deactivate request stops voice recognition whatever
                            // mScoAudioMode holds.
                            case AudioService.SCO_STATE_DEACTIVATE_EXT_REQ: {
                                status = this.audioService.mBluetoothHeadset.stopVoiceRecognition(this.audioService.mBluetoothHeadsetDevice);
                                break;
                            }
                            // Undoes whichever request matches mScoAudioMode. Unlike the activate
                            // branch, it leaves mScoAudioState unchanged.
                            case AudioService.SCO_STATE_DEACTIVATE_REQ: {
                                if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_RAW) {
                                    status = this.audioService.mBluetoothHeadset.disconnectAudio();
                                }
                                else if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_VIRTUAL_CALL) {
                                    status = this.audioService.mBluetoothHeadset.stopScoUsingVirtualVoiceCall(this.audioService.mBluetoothHeadsetDevice);
                                }
                                else if(this.audioService.mScoAudioMode == AudioService.SCO_MODE_VR) {
                                    status = this.audioService.mBluetoothHeadset.stopVoiceRecognition(this.audioService.mBluetoothHeadsetDevice);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // A failed or skipped request posts the connect-failed message with no delay.
                    if(!status) {
                        AudioService.sendMsg(this.audioService.mAudioHandler, AudioService.MSG_BT_HEADSET_CNCT_FAILED, AudioService.SENDMSG_REPLACE, 0, 0, null, 0);
                    }

                    // This return leaves the whole method, so HEADSET never falls into A2DP.
                    return;
                }
            }
            case BluetoothProfile.A2DP: {
                // The proxy is stored under mA2dpAvrcpLock, the same lock the disconnect callback
                // takes before clearing mA2dp.
                synchronized(this.audioService.mA2dpAvrcpLock) {
                    this.audioService.mA2dp = (BluetoothA2dp)proxy;
                    List deviceList = this.audioService.mA2dp.getConnectedDevices();
                    // With no connected device the method returns here. mA2dp keeps the new proxy
                    // and no message is queued.
                    if(deviceList.size() <= 0) {
                        return;
                    }
                    // Only the first device is reported. Its connection state and the queued
                    // message both refer to it.
                    BluetoothDevice btDevice = (BluetoothDevice)deviceList.get(0);
                    synchronized(this.audioService.mConnectedDevices) {
                        // The state is read and the message queued while holding
                        // mConnectedDevices, the lock the disconnect path takes before touching
                        // the device map.
                        int state = this.audioService.mA2dp.getConnectionState(btDevice);
                        // STATE_CONNECTED becomes flag 1, and any other state becomes 0. The
                        // returned delay postpones the sink connection state message.
                        int delay = this.audioService.checkSendBecomingNoisyIntent(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, (state == BluetoothProfile.STATE_CONNECTED ? 1 : 0));
                        // arg1 carries the raw connection state and the device travels as the
                        // message object, so the handler receives both together.
                        this.audioService.queueMsgUnderWakeLock(this.audioService.mAudioHandler, AudioService.MSG_SET_A2DP_SINK_CONNECTION_STATE, state, 0, btDevice, delay);
                    }

                    return;
                }
            }
            // HEADSET and A2DP each return inside their own case, so this branch sees every other
            // profile.
            default: {
                // A2DP_SINK uses the proxy argument directly and stores no field.
                if(profile != BluetoothProfile.A2DP_SINK) {
                    return;
                }
                List deviceList = proxy.getConnectedDevices();
                if(deviceList.size() <= 0) {
                    return;
                }
                // As on the A2DP path, only the first connected device is reported.
                BluetoothDevice btDevice = (BluetoothDevice)deviceList.get(0);
                synchronized(this.audioService.mConnectedDevices) {
                    int state = proxy.getConnectionState(btDevice);
                    // The source connection state message is queued with no delay, unlike the
                    // A2DP path.
                    this.audioService.queueMsgUnderWakeLock(this.audioService.mAudioHandler, AudioService.MSG_SET_A2DP_SRC_CONNECTION_STATE, state, 0, btDevice, 0);
                }

                return;
            }
        }
    }

    /**
     * HEADSET only drops the headset proxy. A2DP drops mA2dp and, if its output device is
     * recorded, makes it unavailable right away. A2DP_SINK does the same for its input device. Any
     * other profile does nothing.
     */
    private final void $$robo$$android_media_AudioService_2$onServiceDisconnected(int profile) {
        switch(profile) {
            case BluetoothProfile.HEADSET: {
                synchronized(this.audioService.mScoClients) {
                    // Only the proxy is dropped. mBluetoothHeadsetDevice and the SCO state keep
                    // their values.
                    this.audioService.mBluetoothHeadset = null;
                    return;
                }
            }
            case BluetoothProfile.A2DP: {
                // Same nesting as the connect path: mA2dpAvrcpLock first, then mConnectedDevices
                // inside it.
                synchronized(this.audioService.mA2dpAvrcpLock) {
                    this.audioService.mA2dp = null;
                    synchronized(this.audioService.mConnectedDevices) {
                        // The map is keyed by device type, and the value passed on is the stored
                        // entry cast to String. The containsKey check keeps an absent entry from
                        // reaching the call.
                        if(this.audioService.mConnectedDevices.containsKey(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP)) {
                            this.audioService.makeA2dpDeviceUnavailableNow((String)this.audioService.mConnectedDevices.get(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP));
                        }

                        return;
                    }
                }
            }
            case BluetoothProfile.A2DP_SINK: {
                synchronized(this.audioService.mConnectedDevices) {
                    if(this.audioService.mConnectedDevices.containsKey(AudioSystem.DEVICE_IN_BLUETOOTH_A2DP)) {
                        // This path takes only mConnectedDevices and leaves mA2dp untouched.
                        this.audioService.makeA2dpSrcUnavailable((String)this.audioService.mConnectedDevices.get(AudioSystem.DEVICE_IN_BLUETOOTH_A2DP));
                        return;
                    }

                    return;
                }
            }
            default: {
                return;
            }
        }
    }

    /**
     * Empty body that the constructor call site targets through constructorHandle. The field is
     * already assigned by then.
     */
    private void $$robo$$android_media_AudioService_2$__constructor__(AudioService audioService) {
    }

    AudioService$2(AudioService audioService) {
        super();
        this.audioService = audioService;
        // Runs before the constructor call site, so __robo_data__ is filled before that site's
        // target runs.
        this.$$robo$init();
        AudioService$2.callConstructor(this, audioService);
    }

    private static void callConstructor(AudioService$2 instance, AudioService audioService) {
        // Cell 0 holds the constructor call site. If two threads link at once, keep keeps the
        // first result and both use it.
        Linkage linkage = Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // The type passed third, (AudioService$2, AudioService)void, is what site compares
                // with the returned target's type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // The error is cached in cell 0, so later constructions rethrow it instead of
                // linking again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, audioService);
        }
        catch(Throwable thrown) {
            // pass rethrows by itself. The throw keyword only ends the branch for the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        // The instance comes first because the call site is invoked statically with the receiver
        // as an explicit argument.
        Class[] parameters = new Class[]{AudioService$2.class, AudioService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial puts AudioService$2 in front of constructorHandleType, which makes
                // the handle match constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$__constructor__", AudioService$2.constructorHandleType(), AudioService$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective lookup exception is converted to its LinkageError counterpart
                // before being stored.
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorHandleType() {
        Class[] parameters = new Class[]{AudioService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null) {
            try {
                // Cell 1 holds the bootstrap handle used by the constructor, connect and
                // disconnect sites.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AudioService$2.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, type, target handle and an int. The call sites here pass 0 for the int.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private void __constructor__(AudioService audioService) {
        this.$$robo$$android_media_AudioService_2$__constructor__(audioService);
    }

    private static void callOnServiceConnected(AudioService$2 instance, int profile, BluetoothProfile proxy) {
        // Cell 3 holds the connect call site, built with the handle from cell 4.
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", onServiceConnectedType(), onServiceConnectedHandle(), 0), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        // The static types here, the instance, an int and BluetoothProfile, must equal
        // onServiceConnectedType exactly, or invokeExact throws WrongMethodTypeException.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, profile, proxy);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onServiceConnectedType() {
        Class[] parameters = new Class[]{AudioService$2.class, Integer.TYPE, BluetoothProfile.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onServiceConnectedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null) {
            try {
                // Targets the private method with the real switch, so calls through this handle do
                // not re-enter callOnServiceConnected.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$onServiceConnected", AudioService$2.onServiceConnectedHandleType(), AudioService$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType onServiceConnectedHandleType() {
        Class[] parameters = new Class[]{Integer.TYPE, BluetoothProfile.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void callOnServiceDisconnected(AudioService$2 instance, int profile) {
        // Cell 5 holds the disconnect call site, paired with the handle kept in cell 6.
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceDisconnected", onServiceDisconnectedType(), onServiceDisconnectedHandle(), 0), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        // invokeExact is called with the instance and an int, matching onServiceDisconnectedType.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, profile);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onServiceDisconnectedType() {
        Class[] parameters = new Class[]{AudioService$2.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onServiceDisconnectedHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null) {
            try {
                // Binds the private disconnect body, whose type with the receiver added is
                // (AudioService$2, int)void.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(AudioService$2.class, "$$robo$$android_media_AudioService_2$onServiceDisconnected", AudioService$2.onServiceDisconnectedHandleType(), AudioService$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType onServiceDisconnectedHandleType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Routes through the call site instead of running the switch here, so the bootstrap's
        // chosen target handles the event.
        AudioService$2.callOnServiceConnected(this, profile, proxy);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Same routing for disconnects, through the call site in cell 5.
        AudioService$2.callOnServiceDisconnected(this, profile);
    }

    private static Object callInitializing(AudioService$2 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if(linkage == null) {
            try {
                // bootstrapInit receives only lookup, name and type. The type still sits at
                // arguments[2] for the check in site.
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            // The Object returned here becomes __robo_data__ in $$robo$init.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AudioService$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 8 holds the init bootstrap handle, separate from the site bootstrap in cell 1.
        Linkage linkage = Linkage.cells.get(8);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AudioService$2.initBootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Leaves audioService null; only the data field is initialized.
     */
    public AudioService$2() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Repeated calls keep the first value instead of calling the init site again.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = AudioService$2.callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily resolved call sites and method handles, each kept once in its own cell.
    private static final class Linkage {
        /**
         * Nine cells, indices 0 to 8: constructor site, bootstrap, constructor handle, connect
         * site and handle, disconnect site and handle, init site and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The compare-and-set succeeds only on an empty cell, so the first stored entry,
            // success or error, is the one every caller gets back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                // A stored failure is thrown on each access, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // For the connect site the arguments are {lookup, "onServiceConnected",
                // (AudioService$2, int, BluetoothProfile)void, handle, 0}, making arguments[2] the
                // expected type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                // The two exceptions thrown above are not Errors, so they arrive here and leave as
                // BootstrapMethodError, like any other non-Error from the bootstrap.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                // A LinkageError carried as the cause is returned unchanged.
                return (LinkageError)thrown.getCause();
            }
            // At most one of the following checks applies, since the three exception classes are
            // unrelated. For example, an IllegalAccessException with no cause becomes an
            // IllegalAccessError caused by that exception.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged, without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast is erased, so the original throwable leaves unchanged and unchecked.
            throw (T)thrown;
        }
    }
}
