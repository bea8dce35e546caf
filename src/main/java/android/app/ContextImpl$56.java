/*
 * Supplies a service fetcher whose createService builds a TvInputManager from the binder
 * registered under "tv_input" and the calling process's user id. Construction, per-instance setup
 * and createService are each dispatched through a call site that a Robolectric
 * InvokeDynamicSupport bootstrap method returns, rather than by calling the private bodies
 * directly. Sites are linked the first time they are needed. Each site, helper handle or linking
 * error is cached in one of seven static slots of the nested Linkage class, shared by all
 * instances. The bootstrap receives the private bodies as handles, and its returned target decides
 * what runs.
 */
package android.app;

import android.media.tv.ITvInputManager;
import android.media.tv.TvInputManager;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Being a ShadowedObject means the per-instance data must be readable through $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$56 extends ContextImpl.ServiceFetcher implements ShadowedObject {
    /**
     * Filled from the setup site's result; transient excludes it from Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Setup comes first so __robo_data__ is set before the constructor site's target runs; calling
     * the constructor site first would expose a null field to it.
     */
    ContextImpl$56() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Delegates to the slot 3 call site, whose target, not necessarily the private body below,
     * produces the returned object.
     */
    @Override
    public Object createService(ContextImpl context) {
        return invokeCreateService (this, context);
    }

    /**
     * Guards against running setup twice on one object, provided setup returned a non-null value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit (this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First use links slot 0 from the bootstrap, given this class's lookup, "__constructor__", the
     * type (ContextImpl$56)void, the empty constructor body handle and 0. A LinkageError is cached
     * instead, so later constructions rethrow it without linking again.
     */
    private static void invokeConstructor(ContextImpl$56 instance) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        // invokeExact demands an exact type match; one ContextImpl$56 argument with no result used
        // is (ContextImpl$56)void, the type site() verified.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // pass always throws, so this throw is never reached; it only ends the path, letting
            // checked throwables from the target escape undeclared.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the InvokeDynamicSupport.bootstrap handle, or the LinkageError that failure()
     * derives when it cannot be found or accessed, rethrown by get() on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cached = Linkage.cells.get(1);
        if (cached == null) {
            try {
                cached = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                cached = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Lookup, name, site type, target handle and int, matching the five arguments supplied when
     * slots 0 and 3 are linked.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] { ContextImpl$56.class });
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch; the
     * handle lives in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$56.class, "$$robo$$android_app_ContextImpl_56$__constructor__", noArgsType(), ContextImpl$56.class), null);
            } catch (ReflectiveOperationException ex) {
                cached = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                cached = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(void.class, new Class[0]);
    }

    /**
     * Mirrors the constructor site in slot 3 under "createService"; the site type (ContextImpl$56,
     * ContextImpl)Object lets the target's Object result be returned as is.
     */
    private static Object invokeCreateService(ContextImpl$56 instance, ContextImpl context) {
        Linkage cached = Linkage.cells.get(3);
        if (cached == null) {
            try {
                cached = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((CallSite) cached.get()).getTarget().invokeExact(instance, context);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createServiceSiteType() {
        return MethodType.methodType(Object.class, new Class[] { ContextImpl$56.class, ContextImpl.class });
    }

    /**
     * findSpecial prepends the receiver, giving (ContextImpl$56, ContextImpl)Object, which fits
     * the slot 3 site type; cached in slot 4.
     */
    private static MethodHandle createServiceHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$56.class, "$$robo$$android_app_ContextImpl_56$createService", createServiceType(), ContextImpl$56.class), null);
            } catch (ReflectiveOperationException ex) {
                cached = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                cached = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType createServiceType() {
        return MethodType.methodType(Object.class, new Class[] { ContextImpl.class });
    }

    /**
     * Slot 5 holds the setup site, linked through bootstrapInit from slot 6 with only lookup, name
     * and type; its (ContextImpl$56)Object result becomes __robo_data__.
     */
    private static Object invokeInit(ContextImpl$56 instance) {
        Linkage cached = Linkage.cells.get(5);
        if (cached == null) {
            try {
                cached = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) cached.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage cached = Linkage.cells.get(6);
        if (cached == null) {
            try {
                cached = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cached = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                cached = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { ContextImpl$56.class });
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Seven slots: 0 and 3 are the constructor and createService sites, 2 and 4 their body
         * handles, 1 the bootstrap handle, 5 the setup site, 6 the setup bootstrap handle; each is
         * null until first linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * Every keep call supplies either a value or an error, never both.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is filled; if threads race, each returns whichever entry landed
         * first, so all callers see one result.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error every time, so a slot that failed to link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Uses args[2] as the expected MethodType. A non-CallSite result or a target of another
         * type is rejected. Errors propagate unchanged, and any other throwable, including those
         * two exceptions, becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * An IllegalAccessException with no cause becomes an IllegalAccessError caused by that
         * exception. A cause that is already a LinkageError is returned directly. Unlisted kinds
         * become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if ((ex.getCause() instanceof LinkageError)) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if ((ex instanceof IllegalAccessException)) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if ((ex instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if ((ex instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Target of the slot 2 handle; it has no statements.
     */
    private void $$robo$$android_app_ContextImpl_56$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_app_ContextImpl_56$__constructor__();
    }

    /**
     * Fetches the binder registered under "tv_input" and wraps it as an ITvInputManager proxy. It
     * pairs that proxy with UserHandle.myUserId(); unlike the context argument, ctx is not used.
     * This body is the slot 4 handle passed to the createService bootstrap.
     */
    private final Object $$robo$$android_app_ContextImpl_56$createService(ContextImpl ctx) {
        IBinder b = ServiceManager.getService("tv_input");
        return new TvInputManager(ITvInputManager.Stub.asInterface(b), UserHandle.myUserId());
    }
}
