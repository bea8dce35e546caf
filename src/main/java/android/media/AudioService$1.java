/*
 * Passes audio system error callbacks on to the owning AudioService, and only a server-died code
 * becomes a media-server-died message on the service's handler. The public entry points are the
 * one-argument constructor and onError. Each calls a static helper that lazily builds a call site
 * with Robolectric's InvokeDynamicSupport bootstrap and runs its target with invokeExact. The
 * target handle given to the bootstrap points at the private $$robo$$ method that holds the real
 * body. The nested Linkage class stores each resolved call site and handle once in a fixed cell of
 * a static atomic array, and a resolution failure is stored the same way and rethrown on later
 * calls.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioService$1
            implements AudioSystem.ErrorCallback, ShadowedObject {
        /**
         * Per-instance data produced by the init call site. $$robo$init fills it at most once and
         * $$robo$getData returns it.
         */
        public transient Object __robo_data__;
        /**
         * Owning service whose handler receives the server-died message. The one-argument
         * constructor sets it and the no-argument constructor leaves it null.
         */
        AudioService audioService;
    /**
     * Only a server-died error posts the media server died message to the service handler, and
     * every other code is ignored.
     * The case has no break, but the default branch is empty, so control just leaves the switch.
     */
    private final void $$robo$$android_media_AudioService_1$onError(int error) {
        switch(error) {
            case AudioSystem.AUDIO_STATUS_SERVER_DIED: {
                AudioService.sendMsg(this.audioService.mAudioHandler, AudioService.MSG_MEDIA_SERVER_DIED, AudioService.SENDMSG_NOOP, 0, 0, null, 0);
            }

            default: {
            }
        }
    }

    /**
     * Empty body that the constructor call site targets through constructorHandle. The
     * audioService field has already been assigned by the time the call site runs.
     */
    private void $$robo$$android_media_AudioService_1$__constructor__(AudioService audioService) {
    }

    AudioService$1(AudioService audioService) {
        super();
        this.audioService = audioService;
        // Runs before the constructor call site, so anything that call site reaches already sees
        // __robo_data__ filled.
        this.$$robo$init();
        AudioService$1.callConstructor(this, audioService);
    }

    private static void callConstructor(AudioService$1 instance, AudioService audioService) {
        // Cell 0 holds the constructor call site. Concurrent first calls may each bootstrap, but
        // keep stores only the first result and every caller then uses that stored entry.
        Linkage linkage = Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // The bootstrap arguments are lookup, name, call-site type, target handle and 0.
                // site checks that the returned target's type equals the third of these, here
                // (AudioService$1, AudioService)void.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // A link failure is stored in the cell as well, so later constructions rethrow the
                // same error from get instead of trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, audioService);
        }
        catch(Throwable thrown) {
            // pass throws by itself, so the throw keyword only tells the compiler the branch ends.
            // Checked throwables from the target escape without being wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        // The receiver comes first because the call site is invoked statically with the instance
        // as its first argument.
        Class[] parameters = new Class[]{AudioService$1.class, AudioService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial puts the receiver class in front of constructorHandleType, giving
                // (AudioService$1, AudioService)void. That matches constructorType, so the type
                // check in site can pass.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioService$1.class, "$$robo$$android_media_AudioService_1$__constructor__", AudioService$1.constructorHandleType(), AudioService$1.class), null);
            }
            catch(ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError before
                // caching, so a failure comes back out of get as an error.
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
                // Cell 1 holds the bootstrap handle, which the constructor and onError sites both
                // use.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AudioService$1.bootstrapType()), null);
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
        // Matches InvokeDynamicSupport.bootstrap as looked up here: lookup, name, type, target
        // handle and an int, and the callers pass 0 for the int.
        Class[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private void __constructor__(AudioService audioService) {
        this.$$robo$$android_media_AudioService_1$__constructor__(audioService);
    }

    private static void callOnError(AudioService$1 instance, int error) {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null) {
            try {
                // Cell 3 holds the onError call site, built with the target handle kept in cell 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onError", onErrorType(), onErrorHandle(), 0), null);
            }
            catch(LinkageError linkError) {
                linkage = Linkage.keep(3, null, linkError);
            }
        }
        // invokeExact needs the static argument types to equal onErrorType exactly: the instance
        // and an int, with no value used, matching the void return.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, error);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onErrorType() {
        Class[] parameters = new Class[]{AudioService$1.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onErrorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null) {
            try {
                // Binds to the private method that holds the real switch rather than to the public
                // onError, so calls through this handle do not loop back into callOnError.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AudioService$1.class, "$$robo$$android_media_AudioService_1$onError", AudioService$1.onErrorHandleType(), AudioService$1.class), null);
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

    private static MethodType onErrorHandleType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    @Override
    public void onError(int error) {
        // The switch never runs straight from here. The call goes through the call site, whose
        // target the bootstrap chose.
        AudioService$1.callOnError(this, error);
    }

    private static Object callInitializing(AudioService$1 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null) {
            try {
                // The init site has no target handle, because bootstrapInit takes only lookup,
                // name and type. arguments[2] is still the type that site checks.
                linkage = Linkage.keep(5, Linkage.site(AudioService$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", AudioService$1.initializingType()), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The target's Object return matches initializingType, and the returned value becomes
            // __robo_data__.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AudioService$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AudioService$1.initBootstrapType()), null);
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
     * Leaves audioService null; only the data field is set up.
     */
    public AudioService$1() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Because of the null check, repeated calls keep the first value instead of calling the
        // init site again.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = AudioService$1.callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily resolved call sites and method handles, each kept once in its own cell.
    private static final class Linkage {
        /**
         * Seven cells, indices 0 to 6: constructor site, bootstrap handle, constructor handle,
         * onError site, onError handle, init site and init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell succeeds. Later results, including errors,
            // are dropped and the entry already stored is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                // A stored failure is thrown again on each access, so a cell that failed to link
                // keeps failing for this class.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // For the onError site the arguments are {lookup, "onError", (AudioService$1,
                // int)void, handle, 0}, so arguments[2] is the expected type compared below.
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
                // The ClassCastException and WrongMethodTypeException thrown above are not Errors,
                // so they end up here wrapped in BootstrapMethodError, as does any other non-Error
                // from the bootstrap.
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
                // A LinkageError already carried as the cause is reused as it is.
                return (LinkageError)thrown.getCause();
            }
            // The checks below are not chained with else, but the three exception types are
            // unrelated classes, so at most one replaces this default. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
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
            // T is erased, so the cast is not checked at run time and the original throwable
            // propagates as it is.
            throw (T)thrown;
        }
    }
}
