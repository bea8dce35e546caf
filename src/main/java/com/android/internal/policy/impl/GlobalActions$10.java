/*
 * Reacts to ContentObserver change notifications by telling the owning GlobalActions that airplane
 * mode changed. The constructor, the onChange callback and per-instance setup each pass through a
 * java.lang.invoke call site made by Robolectric's InvokeDynamicSupport. Each entry point looks up
 * its Linkage cell, links it on first use, and then invokes the site's target with exactly the
 * declared MethodType. The private methods handed to the bootstrap hold the bodies: the onChange
 * body calls onAirplaneModeChanged, and the constructor body is empty. Linkage caches failures as
 * well as successes, so a link that fails once fails the same way on every later call.
 */
package com.android.internal.policy.impl;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by returning, from $$robo$getData, the object that the init call site
 * created for this instance.
 */
public class GlobalActions$10 extends ContentObserver implements ShadowedObject {
    /**
     * Owner that is notified on each change; it is set in the constructor before any call site
     * runs, so the onChange body can read it.
     */
    GlobalActions globalActions;
    /**
     * Fills __robo_data__ only while it is null, so a second call is a no-op and keeps the first
     * object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = this.initSite();
        }
    }
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Null until $$robo$init runs; being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * On first use, links cell 5 by running bootstrapInit with the name "initializing" and the
     * (GlobalActions$10)Object type. It then calls the site's target with this and returns
     * whatever the target yields.
     */
    private final Object initSite() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(),
                    MethodHandles.lookup(), "initializing",
                    initType()), null);
            } catch (LinkageError e) {
                // A failed link is stored as the error itself, so later calls rethrow it from
                // get() instead of retrying the bootstrap.
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            // invokeExact needs the exact type from initType(), which takes (GlobalActions$10) and
            // returns Object.
            return ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked ones included, even though
            // initSite declares none.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrapInit as a (Lookup, String,
     * MethodType)CallSite handle and caches it in cell 6.
     */
    private static final MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures become LinkageErrors through failure(); for example,
                // NoSuchMethodException becomes NoSuchMethodError, so the cell holds only that
                // error type.
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType initType() {
        final Class<?>[] parameters = {GlobalActions$10.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * onChange site, 4 onChange body handle, 5 init site, 6 init bootstrap handle. An empty
         * cell means not yet linked.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored at an index. A thread that loses the
         * race gets the winner's entry back, so all callers share one call site even if two
         * threads linked at once.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * For a failed link, throws the cached error on every call; otherwise returns the cached
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args, where args[2] is the expected MethodType. A result that
         * is not a CallSite raises ClassCastException, and a target of another type raises
         * WrongMethodTypeException. Neither is an Error, so both end up wrapped in
         * BootstrapMethodError, while Errors from the bootstrap pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup. It runs the
         * bootstrap and passes the result through identity for the class in args[2], which casts
         * it to that class. Any other bootstrap shape falls through to a bare
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                        bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            throw new BootstrapMethodError();
        }

        /**
         * Returns a LinkageError cause as is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError, and chains the original cause, or the exception itself
         * when there is no cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Order matters: the owner field is set and the per-instance data is created before the
     * constructor call site runs with (this, actions, handler).
     */
    GlobalActions$10(final GlobalActions actions, final Handler handler) {
        super(handler);
        this.globalActions = actions;
        $$robo$init();
        constructorSite(this, actions, handler);
    }
    @Override
    public void onChange(final boolean selfChange) {
        // Every notification, whatever selfChange is, goes through the cached onChange call site.
        onChangeSite(this, selfChange);
    }
    /**
     * On first use, links cell 3 with the bootstrap handle, the name "onChange", the
     * (GlobalActions$10, boolean)void type, the body handle from cell 4 and the int 0. It then
     * invokes the target with the instance and the flag.
     */
    private static void onChangeSite(final GlobalActions$10 instance, final boolean selfChange) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "onChange",
                    onChangeType(),
                    onChangeImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, selfChange);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final MethodType onChangeType() {
        final Class<?>[] parameters = {GlobalActions$10.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, calls the private body without virtual dispatch and
     * prepends the receiver. The (boolean)void lookup type therefore becomes (GlobalActions$10,
     * boolean)void, matching onChangeType as site() requires.
     */
    private static final MethodHandle onChangeImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(GlobalActions$10.class,
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_10$onChange",
                    onChangeImplType(), GlobalActions$10.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType onChangeImplType() {
        final Class<?>[] parameters = {boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Ignores selfChange and forwards every change to the owner's onAirplaneModeChanged;
     * globalActions must be non-null here.
     */
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_10$onChange(final boolean selfChange) {
        this.globalActions.onAirplaneModeChanged();
    }

    /**
     * Same linking pattern as onChangeSite, but on cell 0 with the name "__constructor__", the
     * (GlobalActions$10, GlobalActions, Handler)void type and the body handle from cell 2.
     */
    private static void constructorSite(final GlobalActions$10 instance, GlobalActions actions, Handler handler) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "__constructor__",
                    constructorType(),
                    constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, actions, handler);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by both call sites: resolves InvokeDynamicSupport.bootstrap, whose five parameters
     * take the lookup, name, type, body handle and an int, and caches it in cell 1.
     */
    private static final MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
            MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType constructorType() {
        final Class<?>[] parameters = {GlobalActions$10.class, GlobalActions.class, Handler.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Resolves the empty private constructor body. With the receiver prepended, its type is
     * (GlobalActions$10, GlobalActions, Handler)void, matching constructorType.
     */
    private static final MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(GlobalActions$10.class,
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_10$__constructor__",
                    constructorImplType(), GlobalActions$10.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType constructorImplType() {
        final Class<?>[] parameters = {GlobalActions.class, Handler.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Empty body: the real constructor has already stored the owner, so nothing more happens here.
     */
    private void $$robo$$com_android_internal_policy_impl_GlobalActions_10$__constructor__(final GlobalActions actions,
            final Handler handler) {
    }

    private void __constructor__(GlobalActions actions, Handler handler) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_10$__constructor__(actions, handler);
    }

}
