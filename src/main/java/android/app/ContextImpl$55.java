/*
 * Supplies a service fetcher whose createService builds a FingerprintManager from the binder
 * registered under "fingerprint". Construction, per-instance setup and createService do not call
 * their private bodies directly; each goes through a call site made by a Robolectric
 * InvokeDynamicSupport bootstrap method. Each site is linked lazily on first use. The site, the
 * handles it needs, or the error raised while linking is cached in one of seven static slots of
 * the nested Linkage class, shared by all instances. What actually runs is the target the
 * bootstrap returns, which is handed the matching private body as a handle.
 */
package android.app;

import android.os.IBinder;
import android.os.ServiceManager;
import android.service.fingerprint.FingerprintManager;
import android.service.fingerprint.IFingerprintService;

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
 * Implementing ShadowedObject obliges the class to expose its per-instance data through
 * $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$55 extends ContextImpl.ServiceFetcher implements ShadowedObject {
    /**
     * Holds the value produced by the setup site; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Setup runs before the constructor site, so __robo_data__ is already filled when the
     * constructor site's target executes; reversing the two calls would let that target see a null
     * field.
     */
    ContextImpl$55() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Every call goes through the slot 3 call site, so the result is whatever its target returns
     * for this instance and context.
     */
    @Override
    public Object createService(ContextImpl context) {
        return invokeCreateService (this, context);
    }

    /**
     * The null check makes setup run at most once per object, as long as the setup site yields a
     * non-null value.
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
     * On first use, links slot 0 by invoking the bootstrap with this class's lookup, the name
     * "__constructor__", the site type (ContextImpl$55)void, the handle to the empty constructor
     * body and 0. A LinkageError is cached in place of the site, so every later construction
     * rethrows that same error without relinking.
     */
    private static void invokeConstructor(ContextImpl$55 instance) {
        Linkage cached = Linkage.cells.get(0);
        if (cached == null) {
            try {
                cached = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cached = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's shape to match the site type exactly; one ContextImpl$55
        // argument with the result discarded forms (ContextImpl$55)void, which site() has already
        // checked against the target.
        try {
            ((CallSite) cached.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // pass never returns normally; the throw only marks this path as ending, and checked
            // throwables from the target escape undeclared.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1; a missing method or access failure
     * is turned into a LinkageError by failure() and cached, so get() rethrows it now and on every
     * later call.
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
     * Describes a bootstrap taking a lookup, a name, a site type, a target handle and an int,
     * matching the five arguments passed when slots 0 and 3 are linked.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] { ContextImpl$55.class });
    }

    /**
     * findSpecial with this class as the special caller binds the private body directly, without
     * virtual dispatch; the handle is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cached = Linkage.cells.get(2);
        if (cached == null) {
            try {
                cached = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$55.class, "$$robo$$android_app_ContextImpl_55$__constructor__", noArgsType(), ContextImpl$55.class), null);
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
     * Same lazy linking as the constructor site, but in slot 3 under the name "createService"; the
     * site type (ContextImpl$55, ContextImpl)Object lets invokeExact return the target's Object
     * result unchanged.
     */
    private static Object invokeCreateService(ContextImpl$55 instance, ContextImpl context) {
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
        return MethodType.methodType(Object.class, new Class[] { ContextImpl$55.class, ContextImpl.class });
    }

    /**
     * The handle in slot 4 has type (ContextImpl$55, ContextImpl)Object because findSpecial
     * prepends the receiver to createServiceType, so it fits the slot 3 site type.
     */
    private static MethodHandle createServiceHandle() {
        Linkage cached = Linkage.cells.get(4);
        if (cached == null) {
            try {
                cached = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$55.class, "$$robo$$android_app_ContextImpl_55$createService", createServiceType(), ContextImpl$55.class), null);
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
     * Links the setup site in slot 5 through the three-argument bootstrapInit held in slot 6; no
     * target handle or int is passed, and the site type (ContextImpl$55)Object yields the value
     * stored in __robo_data__.
     */
    private static Object invokeInit(ContextImpl$55 instance) {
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
        return MethodType.methodType(Object.class, new Class[] { ContextImpl$55.class });
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createService site, 4 createService body handle, 5 setup site, 6 setup bootstrap handle.
         * A slot stays null until first linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * Only one of value and error is set: each keep call passes either a value with a null
         * error or a null value with an error.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, so when two threads link at once the first
         * stored result wins and both return it from cells.get; the other thread's freshly built
         * entry is dropped.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is rethrown on every read, so a failed slot fails the same way each time
         * instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. A result
         * that is not a CallSite, or whose target type differs from args[2], is rejected. Errors
         * pass through unchanged; any other throwable, including the two exceptions raised here,
         * is wrapped in BootstrapMethodError.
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
         * Maps a reflective failure to a LinkageError. A NoSuchMethodException without a cause
         * becomes a NoSuchMethodError whose cause is that exception. One whose cause is already a
         * LinkageError returns that cause as is. Kinds not tested here fall back to
         * IncompatibleClassChangeError.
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
    private void $$robo$$android_app_ContextImpl_55$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_app_ContextImpl_55$__constructor__();
    }

    /**
     * Fetches the binder registered under "fingerprint" and turns it into an IFingerprintService
     * proxy with Stub.asInterface. It then builds a FingerprintManager on ctx's outer context
     * rather than ctx itself. This body is the slot 4 handle passed to the createService
     * bootstrap.
     */
    private final Object $$robo$$android_app_ContextImpl_55$createService(ContextImpl ctx) {
        IBinder b = ServiceManager.getService("fingerprint");
        IFingerprintService service = IFingerprintService.Stub.asInterface(b);
        return new FingerprintManager(ctx.getOuterContext(), service);
    }
}
