/*
 * Turns ringer mode broadcasts into a refresh message for the outer GlobalActions, with each call
 * routed through Robolectric's invokedynamic support. onReceive and the one-argument constructor
 * each invoke a CallSite that InvokeDynamicSupport.bootstrap builds once, around a findSpecial
 * handle to the matching private $$robo$$ method. $$robo$init creates per-instance data before the
 * linked constructor body runs. The static Linkage.cells array keeps every resolved site, handle
 * or link error for all instances, so linking is attempted only once per cell.
 */
package com.android.internal.policy.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Refreshes the global actions when the ringer mode changes.
 */
public class GlobalActions$9 extends BroadcastReceiver implements ShadowedObject {
    /**
     * Per-instance data from the init site, set once by $$robo$init and returned by
     * $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Outer GlobalActions whose mHandler receives the refresh message; only the one-argument
     * constructor assigns it.
     */
    GlobalActions this$0;

    /**
     * Linked constructor body; the constructor has already stored this$0, so it has nothing to do.
     */
    private void $$robo$$com_android_internal_policy_impl_GlobalActions_9$__constructor__(GlobalActions actions) {}

    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_9$onReceive(Context context,
            Intent intent) {
        // Only the RINGER_MODE_CHANGED action leads to a refresh; other actions are ignored and
        // the context is not used.
        if (intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
            // The refresh message is only queued, so the refresh runs later on the handler's
            // thread rather than inside the broadcast callback.
            this$0.mHandler.sendEmptyMessage(GlobalActions.MESSAGE_REFRESH);
        }
    }

    private void __constructor__(GlobalActions actions) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_9$__constructor__(actions);
    }

    /**
     * Order matters: this$0 first, then the per-instance data, then the linked body, so the body
     * and later broadcasts can reach the outer object.
     */
    GlobalActions$9(GlobalActions actions) {
        super();
        this$0 = actions;
        $$robo$init();
        invokeConstructor(this, actions);
    }

    /**
     * Dispatch goes through the cell 3 call site, so the site's target runs in place of a direct
     * call to the private body.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this, context, intent);
    }

    /**
     * Creates only the per-instance data; this$0 stays unset and the linked constructor body does
     * not run.
     */
    public GlobalActions$9() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips the init site when data already exists, so repeated calls keep the first object.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor site, linked from the lookup, the name "__constructor__", the
     * site type, the target handle and an int 0. A LinkageError is cached there as well, so each
     * later construction rethrows it rather than linking again.
     */
    private static void invokeConstructor(GlobalActions$9 instance, GlobalActions actions) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types to equal (GlobalActions$9, GlobalActions)void; any
        // Throwable from the target is rethrown as it is through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, actions);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor and onReceive sites;
     * reflective failures are stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {GlobalActions$9.class, GlobalActions.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with GlobalActions$9 as the special caller reaches the private method directly;
     * the handle gains the receiver as its first parameter, matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(GlobalActions$9.class,
                        "$$robo$$com_android_internal_policy_impl_GlobalActions_9$__constructor__", constructorType(),
                        GlobalActions$9.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {GlobalActions.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 caches the onReceive site; its type (GlobalActions$9, Context, Intent)void matches
     * the handle cached in cell 4.
     */
    private static void invokeOnReceive(GlobalActions$9 instance, Context context, Intent intent) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveSiteType(), onReceiveHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, context, intent);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onReceiveSiteType() {
        Class<?>[] parameters = {GlobalActions$9.class, Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(GlobalActions$9.class,
                        "$$robo$$com_android_internal_policy_impl_GlobalActions_9$onReceive", onReceiveType(),
                        GlobalActions$9.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onReceiveType() {
        Class<?>[] parameters = {Context.class, Intent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cell 5; the site type (GlobalActions$9)Object means the target's result is returned
     * directly as the data object. The init bootstrap takes only lookup, name and type.
     */
    private static Object invokeInit(GlobalActions$9 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 holds InvokeDynamicSupport.bootstrapInit, with failures cached as in bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {GlobalActions$9.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily resolved call sites and method handles, one cell per link.
     */
    private static final class Linkage {
        /**
         * Cells 0 to 6 hold the constructor site, bootstrap, constructor handle, onReceive site,
         * onReceive handle, init site and init bootstrap; they are shared across instances and
         * threads and never change once set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Each Linkage this class creates carries either a value or an error, never both.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins; a thread that loses the compareAndSet race returns the
            // winner's entry and its own result is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Throws the cached error on every call, so a cell that failed to link fails the same
            // way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected site type, because the arguments start with lookup, name
         * and type. A non-CallSite result or a mismatched target type is rejected. An Error
         * propagates unchanged and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Gives the LinkageError a direct link would raise: for example NoSuchFieldException
         * becomes NoSuchFieldError, and unmatched kinds become IncompatibleClassChangeError. A
         * LinkageError cause is returned unchanged; otherwise the cause, or the exception itself
         * when there is no cause, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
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

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Never returns normally; the RuntimeException return type only lets callers end the
            // branch with throw Linkage.pass(t), and the unchecked cast lets checked exceptions
            // escape.
            throw (T) thrown;
        }
    }
}
