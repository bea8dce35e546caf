/*
 * Listens for the decor view's next pre-draw pass, unregisters itself, and hands the coordinator a
 * Runnable. When run, that Runnable starts the shared-element transition with the Bundle captured
 * here. Returning false cancels that draw pass. The constructor body, onPreDraw and per-instance
 * init all go through call sites linked on first use via InvokeDynamicSupport. Links or linkage
 * errors are kept in a seven-slot Linkage table shared by all instances. The three fields are
 * assigned before init and the constructor call site run.
 */
package android.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$5	implements ViewTreeObserver.OnPreDrawListener, ShadowedObject
{

    /**
     * Creates a new EnterTransitionCoordinator$5(EnterTransitionCoordinator,View,Bundle).
     */
    EnterTransitionCoordinator$5(final EnterTransitionCoordinator coordinator, final View decorView, final Bundle sharedElementState)
	{
        super();
        // All three fields are set before init and callConstructor, and are read later by
        // onPreDraw and, through this object, by the inner Runnable.
        this.coordinator = coordinator;
        this.decorView = decorView;
        this.sharedElementState = sharedElementState;
        $$robo$init();
        callConstructor(this, coordinator, decorView, sharedElementState);
    }

    private final boolean $$robo$$android_app_EnterTransitionCoordinator_5$onPreDraw() {
        // Unregisters before doing any work, so later pre-draw passes on this observer do not call
        // it again.
        this.decorView.getViewTreeObserver().removeOnPreDrawListener(this);

        // The Runnable keeps this listener rather than copies of its fields, so it reads
        // coordinator and sharedElementState only when it runs.
        this.coordinator.startTransition(new EnterTransitionCoordinator$5$1(this));

        // Per the ViewTreeObserver contract, false cancels the current drawing pass.
        return false;
    }

    /**
     * Empty body, yet it is the target that constructorHandle finds by name and by the
     * three-parameter void type; both must stay in step with constructorHandleType.
     */
    private void $$robo$$android_app_EnterTransitionCoordinator_5$__constructor__(final EnterTransitionCoordinator coordinator, final View decorView, final Bundle sharedElementState) {
    }

    private void __constructor__(final EnterTransitionCoordinator coordinator, final View decorView, final Bundle sharedElementState) {
        $$robo$$android_app_EnterTransitionCoordinator_5$__constructor__(coordinator, decorView, sharedElementState);
    }

	@Override
	public boolean onPreDraw(){
        // Goes through the call site in cell 3. Its target must return boolean, and
        // Linkage.site rejects any other target type.
        return callOnPreDraw(this);
    }

    public transient java.lang.Object __robo_data__;
    /**
     * Package-private so EnterTransitionCoordinator$5$1 can read these fields directly through its
     * outer reference.
     */
    EnterTransitionCoordinator coordinator;
    View decorView;
    Bundle sharedElementState;

    protected void $$robo$init() {
        // Only a null __robo_data__ triggers callInit, so repeated init keeps the first stored
        // value.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Only init runs; coordinator, decorView and sharedElementState stay null and the constructor
     * call site is skipped.
     */
    public EnterTransitionCoordinator$5() {
        $$robo$init();
    }

    private static void callConstructor(final EnterTransitionCoordinator$5 self, final EnterTransitionCoordinator coordinator,
            final View decorView, final Bundle sharedElementState) {
        // Cell 0 holds the constructor call site; resolving it also fills cells 1 and 2, and any
        // LinkageError from those is cached here too.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, coordinator, decorView, sharedElementState);
        } catch (Throwable e) {
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The static handle to InvokeDynamicSupport.bootstrap in cell 1 serves both the
        // constructor and onPreDraw sites.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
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
        // The receiver first, then the three constructor parameters: one more entry than
        // constructorHandleType, matching what findSpecial produces.
        java.lang.Class[] args = {EnterTransitionCoordinator$5.class, android.app.EnterTransitionCoordinator.class, android.view.View.class, android.os.Bundle.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // The special caller is this class itself, so the handle calls exactly this
                // private body with the receiver as its first parameter.
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5.class,
                                "$$robo$$android_app_EnterTransitionCoordinator_5$__constructor__", constructorHandleType(),
                                EnterTransitionCoordinator$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorHandleType() {
        java.lang.Class[] args = {android.app.EnterTransitionCoordinator.class, android.view.View.class, android.os.Bundle.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static boolean callOnPreDraw(final EnterTransitionCoordinator$5 self) {
        // Cell 3 caches the onPreDraw call site and cell 4 the handle to its private body.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (boolean) cast gives the exact call type a boolean result; without it the result
            // would be Object and invokeExact would throw WrongMethodTypeException.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            // pass rethrows any Throwable unchanged, checked ones included, without wrapping.
            throw Linkage.<RuntimeException>pass(e);
        }
    }

    private static MethodType onPreDrawType() {
        java.lang.Class[] args = {EnterTransitionCoordinator$5.class};
        return MethodType.methodType(Boolean.TYPE, args);
    }

    private static MethodHandle onPreDrawHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5.class,
                                "$$robo$$android_app_EnterTransitionCoordinator_5$onPreDraw", noArgBooleanType(),
                                EnterTransitionCoordinator$5.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Empty parameter list, since findSpecial adds the receiver; with it the handle type equals
     * onPreDrawType.
     */
    private static MethodType noArgBooleanType() {
        java.lang.Class[] args = {};
        return MethodType.methodType(Boolean.TYPE, args);
    }

    private static java.lang.Object callInit(final EnterTransitionCoordinator$5 self) {
        // Cell 5 is linked through bootstrapInit in cell 6 with only lookup, name and initType,
        // and no target handle.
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
            // Returning the result directly gives the call type an Object return, matching
            // initType.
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
        java.lang.Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        java.lang.Class[] args = {EnterTransitionCoordinator$5.class};
        return MethodType.methodType(java.lang.Object.class, args);
    }

    // Lazily linked call sites and handles; each cell keeps either a value or the linkage error.
    private static final class Linkage {

        final Object get() {
            // A failed link is rethrown as the same cached instance on each call; a successful one
            // returns the stored value, which callers cast.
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
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2].
         * Any non-Error failure, including those two checks, is wrapped in BootstrapMethodError so
         * callers can cache it as a LinkageError.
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

        /**
         * Needs a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result goes through an identity handle for the class in arguments[2], so
         * a wrong type surfaces as BootstrapMethodError.
         */
        static final Object constant(final MethodHandle bootstrap, Object... arguments) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                value = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }

            return value;
        }

        /**
         * Maps reflective failures to their LinkageError counterparts: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError.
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

                // Uses the underlying cause when there is one, otherwise the reflective exception
                // itself.
                ex.initCause(cause == null ? e : cause);

                return ex;
            }
        }

        @SuppressWarnings("unchecked")
        static final <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        /**
         * When two threads race, the first Linkage stored wins; the other's value or error is
         * dropped and both return the winner.
         */
        static final Linkage keep(final int index, final Object value, final LinkageError error) {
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
         * Seven cells per class, not per instance, indexed 0 to 6 by the call and handle methods
         * above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    }
}
