/*
 * A service fetcher whose createService makes a SystemSensorManager from the context's outer
 * context and the looper of its main thread handler, with both construction and createService
 * routed through method-handle call sites linked at runtime. The constructor first fills
 * __robo_data__ through the "initializing" site, then invokes the "__constructor__" site, whose
 * target is the empty private constructor body. createService passes the receiver and context to
 * the "createService" site, bootstrapped with a handle to the private method that builds the
 * manager. Every site, bootstrap handle and target handle is linked lazily into one of seven
 * static Linkage cells, and only the first stored result or error for a cell is kept.
 */
package android.app;

import android.hardware.SystemSensorManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$31 extends ContextImpl.ServiceFetcher implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; set at most once by $$robo$init
     * and handed out by $$robo$getData, and transient so Java serialization skips it.
     */
    public transient Object __robo_data__;
    private void $$robo$$android_app_ContextImpl_31$__constructor__() {
    }

    /**
     * Reached only through the findSpecial handle cached in cell 4; it reads the main thread's
     * handler, so mMainThread must be set on the context before createService runs.
     */
    private final Object $$robo$$android_app_ContextImpl_31$createService(ContextImpl context) {
        return new SystemSensorManager(context.getOuterContext(), context.mMainThread.getHandler().getLooper());
    }

    private void __constructor__() {
        $$robo$$android_app_ContextImpl_31$__constructor__();
    }

    /**
     * $$robo$init runs first so the data object exists before the constructor call site is invoked
     * with this instance.
     */
    ContextImpl$31() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public Object createService(ContextImpl context) {
        // Goes through the cached createService call site instead of calling the private body, so
        // the target installed by the bootstrap decides what is returned.
        return callCreateService(this, context);
    }

    protected void $$robo$init() {
        // The null check keeps an existing data object, so a repeated call does not replace it.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }

    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First call finds cell 0 empty and builds the site from the bootstrap in cell 1 and the
     * target in cell 2, passing name "__constructor__", type (ContextImpl$31)void and the int 0;
     * later calls reuse it. A LinkageError while linking is stored, so every later construction
     * throws that same error.
     */
    private static void linkConstructor(ContextImpl$31 fetcher) {
        try {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }

            ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
        } catch (Throwable thrown) {
            // Any throwable from linking or from the target, checked or not, leaves unwrapped
            // because pass rethrows it unchecked.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the constructor and createService sites; a ReflectiveOperationException from the
     * lookup is mapped to a LinkageError by failure, so both kinds of failure are cached in cell 1
     * and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters, one for each argument that the callers pass to site: lookup, name, call
        // type, target handle and the int 0.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Call type of the constructor site, which site compares against the bootstrap's target type.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{ContextImpl$31.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds this exact private body with no
                // virtual dispatch; the receiver is prepended, giving (ContextImpl$31)void to
                // match constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$31.class, "$$robo$$android_app_ContextImpl_31$__constructor__", noArgsType(), ContextImpl$31.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class<?>[]{};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same lazy scheme as linkConstructor, using cell 3 for the site and createServiceHandle in
     * cell 4 as the target.
     */
    private static Object callCreateService(ContextImpl$31 fetcher, ContextImpl context) {
        try {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }

            // invokeExact needs the static types to match createServiceType exactly, so the
            // receiver must stay as it is.
            return ((CallSite) linked.get()).getTarget().invokeExact(fetcher, context);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createServiceType() {
        Class<?>[] parameters = new Class<?>[]{ContextImpl$31.class, ContextImpl.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle createServiceHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$31.class, "$$robo$$android_app_ContextImpl_31$createService", createServiceMethodType(), ContextImpl$31.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Type without the receiver; findSpecial prepends it, giving (ContextImpl$31,
     * ContextImpl)Object, which must equal createServiceType for site to accept the bootstrap's
     * result.
     */
    private static MethodType createServiceMethodType() {
        Class<?>[] parameters = new Class<?>[]{ContextImpl.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This site uses the three-argument bootstrap in cell 6 and has no target handle, so its call
     * type alone decides what the bootstrap links.
     */
    private static Object callInitializing(ContextImpl$31 fetcher) {
        try {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }

            return ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class<?>[]{ContextImpl$31.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error from linking it, once per cell.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Seven cells, indexes 0 to 6: call sites in 0, 3 and 5, handles in 1, 2, 4 and 6, shared
         * by every instance of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell; a thread that loses the race gets the
            // winner's entry back, so all callers see the same site or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access rather than relinking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the call type; the bootstrap result must be a CallSite whose
                // target type equals it. Errors pass through as they are, and any other throwable
                // is wrapped in BootstrapMethodError, itself a LinkageError that callers then
                // cache.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is reused; otherwise the default
         * IncompatibleClassChangeError is replaced by a closer match. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
                return error;
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        // Rethrows any throwable unchecked and unwrapped.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
