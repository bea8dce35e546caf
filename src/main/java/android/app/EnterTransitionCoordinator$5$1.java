/*
 * Defines a Runnable that, when run, starts the shared-element transition of the coordinator held
 * by its outer listener, passing that listener's saved Bundle. Neither run nor the constructor
 * calls the private method bodies directly. Each goes through a CallSite linked on first use by
 * the InvokeDynamicSupport bootstrap methods. The resulting call sites, handles or linkage errors
 * are cached in the seven slots of the nested Linkage table, which all instances share.
 * Per-instance data in __robo_data__ is filled by an init call site before the constructor call
 * site runs.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$5$1	implements Runnable, ShadowedObject
{

    /**
     * Creates a new EnterTransitionCoordinator$5$1(EnterTransitionCoordinator$5).
     */
    EnterTransitionCoordinator$5$1(final EnterTransitionCoordinator$5 outer)
	{
        super();
        // The outer reference is stored before init and the constructor call site run, so anything
        // they reach already sees it set.
        this.outer = outer;
        // Init must come before callConstructor so __robo_data__ is present when the constructor
        // call site runs.
        $$robo$init();
        callConstructor(this, outer);
    }

    private final void $$robo$$android_app_EnterTransitionCoordinator_5_1$run() {
        // Reads both values from outer at run time, not at construction, so it uses whatever outer
        // holds when the Runnable finally runs.
        outer.coordinator.startSharedElementTransition(outer.sharedElementState);
    }

    /**
     * Empty body, but it is the method constructorHandle looks up by name and by the type
     * (EnterTransitionCoordinator$5)void. Renaming it or changing its parameters makes that lookup
     * fail with NoSuchMethodError, which is then cached in cells 2 and 0.
     */
    private void $$robo$$android_app_EnterTransitionCoordinator_5_1$__constructor__(final EnterTransitionCoordinator$5 outer) {
    }

    private void __constructor__(final EnterTransitionCoordinator$5 outer) {
        $$robo$$android_app_EnterTransitionCoordinator_5_1$__constructor__(outer);
    }

	@Override
	public void run(){
        // The first call links cell 3 and later calls reuse the cached CallSite; if linking
        // failed, every call rethrows that same error.
        callRun(this);
    }

    /**
     * Per-instance value produced by the init call site; being transient, Java serialization skips
     * it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    EnterTransitionCoordinator$5 outer;

    protected void $$robo$init() {
        // The null check stops a second init from replacing the first result; a null result from
        // callInit lets a later call try again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Runs init only; the constructor call site is never invoked and outer stays null.
     */
    public EnterTransitionCoordinator$5$1() {
        $$robo$init();
    }

    private static void callConstructor(final EnterTransitionCoordinator$5$1 self, final EnterTransitionCoordinator$5 outer) {
        // Cell 0 caches the constructor CallSite. Linking first resolves the bootstrap handle
        // (cell 1) and the target handle (cell 2), so a failure in either is cached in its own
        // cell and again in cell 0.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Arguments are lookup, name, expected call type, target handle and int 0,
                // matching the five parameters of bootstrapType.
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, outer);
        } catch (Throwable e) {
            // pass always throws, so this throw is never reached; it only lets the catch block end
            // in a throw statement.
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the static handle to InvokeDynamicSupport.bootstrap, shared by the
        // constructor and run call sites, so it is looked up at most once whichever links first.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A ReflectiveOperationException is turned into the matching LinkageError so it
                // can be cached and rethrown by get.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        java.lang.Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType constructorType() {
        // The receiver comes first, so this type has one more parameter than
        // constructorHandleType; Linkage.site demands that the call site target match it
        // exactly.
        java.lang.Class[] args = {EnterTransitionCoordinator$5$1.class, EnterTransitionCoordinator$5.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * findSpecial with this class as special caller binds to exactly this private method, without
     * virtual dispatch. It prepends the receiver, giving (EnterTransitionCoordinator$5$1,
     * EnterTransitionCoordinator$5)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5$1.class,
                                "$$robo$$android_app_EnterTransitionCoordinator_5_1$__constructor__", constructorHandleType(),
                                EnterTransitionCoordinator$5$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() {
        // Type without the receiver; findSpecial adds it, so this must list only the declared
        // parameters.
        java.lang.Class[] args = {EnterTransitionCoordinator$5.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static void callRun(final EnterTransitionCoordinator$5$1 self) {
        // Same scheme as callConstructor, using cell 3 for the call site and cell 4 for the handle
        // to the private run body.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodType runType() {
        java.lang.Class[] args = {EnterTransitionCoordinator$5$1.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle runHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5$1.class,
                                "$$robo$$android_app_EnterTransitionCoordinator_5_1$run", noArgVoidType(),
                                EnterTransitionCoordinator$5$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgVoidType() {
        java.lang.Class[] args = {};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static java.lang.Object callInit(final EnterTransitionCoordinator$5$1 self) {
        // Init links through a different bootstrap, bootstrapInit from cell 6, which takes only
        // lookup, name and type and no target handle.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The method's Object return type makes the exact call type
            // (EnterTransitionCoordinator$5$1)Object, matching initType.
            return ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters, unlike the five-parameter bootstrapType, because no target handle or
        // int is passed.
        java.lang.Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        java.lang.Class[] args = {EnterTransitionCoordinator$5$1.class};
        return MethodType.methodType(java.lang.Object.class, args);
    }

    // Lazily linked call sites and handles; each cell keeps either a value or the linkage error.
    private static final class Linkage {

        /**
         * A failed cell throws the same cached error instance on every call, so its stack trace
         * shows where linking first failed, not the current caller.
         */
        final Object get() {
            if (this.error != null)
            {
                throw error;
            }
            else
            {
                return this.value;
            }
        }

        /**
         * arguments[0..2] are the lookup, name and expected MethodType; for example callRun passes
         * (lookup, "run", runType(), runHandle(), 0). A non-CallSite result or a target whose type
         * differs from arguments[2] becomes a BootstrapMethodError. Errors thrown by the bootstrap
         * pass through unwrapped.
         */
        static final Object site(final MethodHandle bootstrap, Object... arguments) {
            Object callSite;
            try {
                callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite))
                {
                    throw new ClassCastException();
                }

                if (!((CallSite)callSite)
                        .getTarget()
                        .type()
                        .equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

            return callSite;
        }

        static final Object constant(final MethodHandle bootstrap, Object... arguments) {
            Object value;
            try {
                // Rejects a bootstrap with fewer than two parameters or without a Lookup first
                // parameter.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                // invoke on an identity handle of the class in arguments[2] converts the bootstrap
                // result to that type. A mismatch throws ClassCastException, which the catch below
                // wraps.
                value = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

            return value;
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception. A cause that is already a LinkageError is returned as is. Unmatched
         * kinds fall back to IncompatibleClassChangeError.
         */
        static final LinkageError failure(final ReflectiveOperationException e) {
            final Throwable cause = e.getCause();

            if (cause instanceof LinkageError)
            {
                return (LinkageError)cause;
            }
            else
            {
                LinkageError ex = new IncompatibleClassChangeError(e.getMessage());

                if (e instanceof IllegalAccessException)
                    ex = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    ex = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    ex = new NoSuchFieldError(e.getMessage());

                ex.initCause(cause == null ? e : cause);

                return ex;
            }
        }

        @SuppressWarnings("unchecked")
        static final <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static final Linkage keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet installs only into an empty cell, so if two threads link at once the
            // first stored Linkage wins and both get it back.
            cells.compareAndSet(index, null, new Linkage(value, error));

            return cells.get(index);
        }

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * Static, so indices 0 to 6 are shared by every instance of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    }
}
