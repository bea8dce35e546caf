/*
 * Cleans up a MediaPlayer through the owning AudioHandler's cleanupPlayer when the player reports
 * an error, and tells MediaPlayer the error was handled. The one-argument constructor records the
 * handler. The public onError callback goes through a static helper that lazily bootstraps a call
 * site with Robolectric's InvokeDynamicSupport, and the target handle points at the private
 * $$robo$$ method with the real body. The nested Linkage class caches each resolved call site,
 * handle or failure once per cell of a static atomic array, and later callers reuse that stored
 * entry.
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

public class AudioService$AudioHandler$2
            implements MediaPlayer.OnErrorListener, ShadowedObject {
        /**
         * Per-instance data from the init call site, filled once by $$robo$init.
         */
        public transient Object __robo_data__;
        /**
         * The handler whose cleanupPlayer receives players that report errors. The no-argument
         * constructor leaves it null.
         */
        AudioService.AudioHandler handler;
    private final boolean $$robo$$android_media_AudioService_AudioHandler_2$onError(MediaPlayer player, int what, int extra) {
        // what and extra are ignored, so every error code leads to the same cleanup as a normal
        // completion.
        this.handler.cleanupPlayer(player);
        // Returning true tells MediaPlayer the error was handled, which by the
        // MediaPlayer.OnErrorListener contract means the completion listener is not called for
        // this error.
        return true;
    }

    /**
     * Empty body targeted by the constructor call site, which runs after the handler field is
     * assigned.
     */
    private void $$robo$$android_media_AudioService_AudioHandler_2$__constructor__(AudioService.AudioHandler handler) {
    }

    AudioService$AudioHandler$2(AudioService.AudioHandler handler) {
        super();
        this.handler = handler;
        // Runs before the constructor call site, so the data field is set first.
        this.$$robo$init();
        AudioService$AudioHandler$2.callConstructor(this, handler);
    }

    private static void callConstructor(AudioService$AudioHandler$2 instance, AudioService.AudioHandler handler) {
        // Cell 0 holds the constructor call site. keep makes concurrent first callers share one
        // entry.
        Linkage linkage = Linkage.cells.get(0);
        if(linkage == null) {
            try {
                // site requires the returned target to have the type given third,
                // (AudioService$AudioHandler$2, AudioService.AudioHandler)void.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // The failure is stored, so later constructions rethrow it instead of relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(instance, handler);
        }
        catch(Throwable thrown) {
            // pass rethrows by itself, and the throw keyword only ends the branch for the
            // compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{AudioService$AudioHandler$2.class, AudioService.AudioHandler.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null) {
            try {
                // findSpecial adds the receiver class in front of constructorHandleType, yielding
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioService$AudioHandler$2.class, "$$robo$$android_media_AudioService_AudioHandler_2$__constructor__", AudioService$AudioHandler$2.constructorHandleType(), AudioService$AudioHandler$2.class), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective exception is converted to its LinkageError counterpart before being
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
        Class[] parameters = new Class[]{AudioService.AudioHandler.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null) {
            try {
                // Cell 1 holds the bootstrap handle, shared by the constructor and onError sites.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AudioService$AudioHandler$2.bootstrapType()), null);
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

    private void __constructor__(AudioService.AudioHandler handler) {
        this.$$robo$$android_media_AudioService_AudioHandler_2$__constructor__(handler);
    }

    private static boolean callOnError(AudioService$AudioHandler$2 instance, MediaPlayer player, int what, int extra) {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null) {
            try {
                // Cell 3 holds the onError call site, built with the handle from cell 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onError", onErrorType(), onErrorHandle(), 0), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (boolean) cast is part of invokeExact's symbolic type. Without it the static
            // return type would be Object, which would not match onErrorType's boolean return, and
            // the call would throw WrongMethodTypeException.
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(instance, player, what, extra);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onErrorType() {
        Class[] parameters = new Class[]{AudioService$AudioHandler$2.class, MediaPlayer.class, Integer.TYPE, Integer.TYPE};
        // The boolean return is carried through the call site so the listener's result reaches
        // MediaPlayer.
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle onErrorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null) {
            try {
                // Targets the private body, so calls through this handle do not loop back into
                // callOnError.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AudioService$AudioHandler$2.class, "$$robo$$android_media_AudioService_AudioHandler_2$onError", AudioService$AudioHandler$2.onErrorHandleType(), AudioService$AudioHandler$2.class), null);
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
        Class[] parameters = new Class[]{MediaPlayer.class, Integer.TYPE, Integer.TYPE};
        // The player and two ints. findSpecial adds the receiver, matching onErrorType.
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // The result of the call site's target is returned to MediaPlayer as it is.
        return AudioService$AudioHandler$2.callOnError(this, player, what, extra);
    }

    private static Object callInitializing(AudioService$AudioHandler$2 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null) {
            try {
                // bootstrapInit receives only lookup, name and type, so no target handle is
                // passed.
                linkage = Linkage.keep(5, Linkage.site(AudioService$AudioHandler$2.initBootstrapHandle(), MethodHandles.lookup(), "initializing", AudioService$AudioHandler$2.initializingType()), null);
            }
            catch(LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The Object returned here becomes __robo_data__.
            return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AudioService$AudioHandler$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AudioService$AudioHandler$2.initBootstrapType()), null);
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
     * Leaves handler null; only the data field is initialized.
     */
    public AudioService$AudioHandler$2() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps the first value on repeated calls.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = AudioService$AudioHandler$2.callInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily resolved call sites and method handles, each kept once in its own cell.
    private static final class Linkage {
        /**
         * Seven cells, indices 0 to 6: constructor site, bootstrap, constructor handle, onError
         * site, onError handle, init site and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The compare-and-set only fills an empty cell, so the first entry stored is the one
            // every caller receives.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                // A stored failure is rethrown on each access, so the cell is not linked again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // For the error site the arguments are {lookup, "onError",
                // (AudioService$AudioHandler$2, MediaPlayer, int, int)boolean, handle, 0}, so
                // arguments[2] holds the expected type.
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
                // The ClassCastException and WrongMethodTypeException above are not Errors, so
                // they leave here wrapped in BootstrapMethodError.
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
                // A LinkageError cause is returned as it is.
                return (LinkageError)thrown.getCause();
            }
            // Only one of the following checks can match, because the exception classes are
            // unrelated. A NoSuchMethodException with no cause, for example, becomes a
            // NoSuchMethodError caused by that exception.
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
            // T is erased, so the cast does nothing at run time and the original throwable
            // propagates.
            throw (T)thrown;
        }
    }
}
