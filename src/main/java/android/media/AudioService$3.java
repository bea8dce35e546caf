/*
 * Watches a remote volume controller's binder for the owning AudioService. When that binder dies,
 * it unregisters the controller, but only if it is still the service's current one. The public
 * binderDied callback goes through a static helper that lazily bootstraps a call site with
 * Robolectric's InvokeDynamicSupport, and the target handle points at the private $$robo$$ method
 * with the real check. The nested Linkage class keeps each resolved call site, handle or failure
 * in its own cell of a static atomic array and hands the first stored entry to every later caller.
 */
package android.media;

import android.os.IBinder;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioService$3
            implements IBinder.DeathRecipient, ShadowedObject {
        /**
         * Per-instance data from the init call site, filled once by $$robo$init.
         */
        public transient Object __robo_data__;
        AudioService audioService;
        /**
         * The controller this recipient was created for. It is compared with the service's current
         * controller when the binder dies.
         */
        IVolumeController controller;
    private final void $$robo$$android_media_AudioService_3$binderDied() {
        // Once the service holds a different controller, this check is false, so a late death
        // notice for an old controller leaves the newer registration in place.
        if(this.audioService.mVolumeController.isSameBinder(this.controller)) {
            Log.w("AudioService", "Current remote volume controller died, unregistering");
            // The registration is cleared through the service's setter, passing null, instead of
            // writing the field directly.
            this.audioService.setVolumeController(null);
        }
    }

    /**
     * Empty body that the constructor call site targets. Both fields are already assigned when it
     * runs.
     */
    private void $$robo$$android_media_AudioService_3$__constructor__(AudioService audioService, IVolumeController controller) {
    }

    AudioService$3(AudioService audioService, IVolumeController controller) {
        super();
        this.audioService = audioService;
        this.controller = controller;
        // Runs before the constructor call site, so the data field is set when that site's target
        // runs.
        this.$$robo$init();
        AudioService$3.callConstructor(this, audioService, controller);
    }

    private static void callConstructor(AudioService$3 instance, AudioService audioService, IVolumeController controller) {
        // Cell 0 holds the constructor call site. keep makes sure concurrent first callers all use
        // the same one.
        Linkage linkage = Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // The expected type here is (AudioService$3, AudioService, IVolumeController)void,
                // which site compares with the returned target's type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // The failure is cached, so later constructions rethrow it from get.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, audioService, controller);
        }
        catch(Throwable thrown) {
            // pass rethrows the target's throwable unchanged. The throw keyword only ends the
            // branch for the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{AudioService$3.class, AudioService.class, IVolumeController.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial adds AudioService$3 as the receiver in front of
                // constructorHandleType, which yields constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioService$3.class, "$$robo$$android_media_AudioService_3$__constructor__", AudioService$3.constructorHandleType(), AudioService$3.class), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective exception is turned into the matching LinkageError before being
                // stored.
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorHandleType() {
        Class[] parameters = new Class[]{AudioService.class, IVolumeController.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null) {
            try {
                // Cell 1 holds the bootstrap handle, shared by the constructor and binderDied
                // sites.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AudioService$3.bootstrapType()), null);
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
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private void __constructor__(AudioService audioService, IVolumeController controller) {
        this.$$robo$$android_media_AudioService_3$__constructor__(audioService, controller);
    }

    private static void callBinderDied(AudioService$3 instance) {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null) {
            try {
                // Cell 3 holds the binderDied call site, built with the handle from cell 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "binderDied", binderDiedType(), binderDiedHandle(), 0), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        // invokeExact is called with the instance alone, matching binderDiedType
        // (AudioService$3)void exactly.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType binderDiedType() {
        Class[] parameters = new Class[]{AudioService$3.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle binderDiedHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null) {
            try {
                // Targets the private method with the real check, so calls through this handle do
                // not loop back into callBinderDied.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AudioService$3.class, "$$robo$$android_media_AudioService_3$binderDied", AudioService$3.binderDiedHandleType(), AudioService$3.class), null);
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

    private static MethodType binderDiedHandleType() {
        // No parameters. findSpecial adds the receiver, giving (AudioService$3)void, which equals
        // binderDiedType.
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    @Override
    public void binderDied() {
        // The death notice is handled through the call site, not by running the check directly.
        AudioService$3.callBinderDied(this);
    }

    private static Object callInitializing(AudioService$3 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null) {
            try {
                // bootstrapInit takes only lookup, name and type, so no target handle is passed
                // here.
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The returned Object becomes __robo_data__.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AudioService$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AudioService$3.initBootstrapType()), null);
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

    private static MethodType initBootstrapType() {
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Leaves both audioService and controller null; only the data field is set up.
     */
    public AudioService$3() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Repeated calls keep the first value instead of calling the init site again.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = AudioService$3.callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily resolved call sites and method handles, each kept once in its own cell.
    private static final class Linkage {
        /**
         * Seven cells, indices 0 to 6: constructor site, bootstrap, constructor handle, binderDied
         * site, binderDied handle, init site and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first store into an empty cell wins, and a losing caller gets back the stored
            // entry instead of its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                // A stored failure is rethrown on each access, so the cell is never linked again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // For the binderDied site the arguments are {lookup, "binderDied",
                // (AudioService$3)void, handle, 0}, so arguments[2] is the type compared below.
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
                // Non-Error throwables, including the ClassCastException and
                // WrongMethodTypeException above, leave as BootstrapMethodError, while Errors pass
                // through.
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
                // A LinkageError cause is reused as it is.
                return (LinkageError)thrown.getCause();
            }
            // Only one of the following checks can match, because the exception classes are
            // unrelated. A NoSuchFieldException with no cause, for example, becomes a
            // NoSuchFieldError caused by that exception.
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
            // T is erased, so no cast happens at run time and the throwable propagates unchanged.
            throw (T)thrown;
        }
    }
}
