/*
 * Keeps the global actions' airplane toggle in step with the phone's radio state, but sends every
 * call through Robolectric's invokedynamic support rather than straight into the method bodies.
 * The one-argument constructor and onServiceStateChanged each fetch a CallSite and invoke its
 * target. InvokeDynamicSupport.bootstrap builds each CallSite once, around a findSpecial handle to
 * the matching private $$robo$$ method. Each instance first gets its per-instance data through
 * $$robo$init, and only then runs the linked constructor body. The static Linkage.cells array
 * caches resolved sites, handles and link errors for every instance, so each cell is linked at
 * most once.
 */
package com.android.internal.policy.impl;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Listens for service state changes to keep the airplane mode toggle in sync.
 */
public class GlobalActions$8 extends PhoneStateListener implements ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site and returned by $$robo$getData;
     * transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Outer GlobalActions whose mHasTelephony, mAirplaneState, mAirplaneModeOn and mAdapter the
     * listener reads and writes; only the one-argument constructor assigns it.
     */
    GlobalActions this$0;

    /**
     * Linked constructor body; it has nothing left to do because the calling constructor has
     * already stored this$0.
     */
    private void $$robo$$com_android_internal_policy_impl_GlobalActions_8$__constructor__(GlobalActions actions) {}

    /**
     * Maps the radio state to the toggle: STATE_POWER_OFF gives On, and any other state, for
     * example STATE_IN_SERVICE, gives Off. The value is stored on the outer object and pushed into
     * the toggle, and then the adapter is notified so the shown list redraws. Without telephony
     * the method returns first, and mAirplaneState keeps its earlier value.
     */
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_8$onServiceStateChanged(ServiceState serviceState) {
        if (!this$0.mHasTelephony) {
            return;
        }
        boolean inAirplaneMode = serviceState.getState() == ServiceState.STATE_POWER_OFF;
        this$0.mAirplaneState = inAirplaneMode ? GlobalActions.ToggleAction.State.On
                : GlobalActions.ToggleAction.State.Off;
        this$0.mAirplaneModeOn.updateState(this$0.mAirplaneState);
        this$0.mAdapter.notifyDataSetChanged();
    }

    private void __constructor__(GlobalActions actions) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_8$__constructor__(actions);
    }

    /**
     * this$0 is stored before both calls, so the linked body and any later callback can already
     * reach the outer object.
     */
    GlobalActions$8(GlobalActions actions) {
        super();
        this$0 = actions;
        // Runs before invokeConstructor so the per-instance data exists before the linked
        // constructor body executes.
        $$robo$init();
        invokeConstructor(this, actions);
    }

    /**
     * The private body is never called directly; each callback goes through the call site in cell
     * 3 and runs whatever target that site holds.
     */
    @Override
    public void onServiceStateChanged(ServiceState state) {
        invokeOnServiceStateChanged(this, state);
    }

    /**
     * Only creates the per-instance data; it neither sets this$0 nor runs the linked constructor
     * body.
     */
    public GlobalActions$8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes the call idempotent, so a repeated call keeps the first data
        // object.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links the site in cell 0 on first use from the lookup, the name "__constructor__", the site
     * type, the target handle and an int 0. A LinkageError thrown while linking is cached in the
     * same cell, so each later construction rethrows that error instead of retrying.
     */
    private static void invokeConstructor(GlobalActions$8 instance, GlobalActions actions) {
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
        // invokeExact needs the call's static types to equal the site type (GlobalActions$8,
        // GlobalActions)void exactly; any Throwable from the target is rethrown unchanged through
        // pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, actions);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, shared by the constructor and
     * listener sites; a reflective failure is stored as the matching LinkageError.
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

    /**
     * Must match the bootstrap's signature (lookup, name, site type, target handle, int, returning
     * CallSite), or findStatic fails with NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first, the same shape findSpecial gives a private instance method, so the
     * type check in Linkage.site passes.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {GlobalActions$8.class, GlobalActions.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with GlobalActions$8 as the special caller binds the private method without
     * virtual dispatch; the handle takes the receiver as an extra leading parameter.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(GlobalActions$8.class,
                        "$$robo$$com_android_internal_policy_impl_GlobalActions_8$__constructor__", constructorType(),
                        GlobalActions$8.class), null);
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
     * Same lazy linking in cell 3 for the callback; its site type (GlobalActions$8,
     * ServiceState)void lines up with the handle cached in cell 4.
     */
    private static void invokeOnServiceStateChanged(GlobalActions$8 instance, ServiceState state) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceStateChanged",
                        onServiceStateChangedSiteType(), onServiceStateChangedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, state);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onServiceStateChangedSiteType() {
        Class<?>[] parameters = {GlobalActions$8.class, ServiceState.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onServiceStateChangedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(GlobalActions$8.class,
                        "$$robo$$com_android_internal_policy_impl_GlobalActions_8$onServiceStateChanged", onServiceStateChangedType(),
                        GlobalActions$8.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onServiceStateChangedType() {
        Class<?>[] parameters = {ServiceState.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The site in cell 5 has type (GlobalActions$8)Object, so whatever its target returns for this
     * instance is handed back as the data object.
     */
    private static Object invokeInit(GlobalActions$8 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, which is why it uses a
                // separate handle from the constructor and listener sites.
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
     * Cell 6 holds InvokeDynamicSupport.bootstrapInit; its failures are cached the same way as in
     * bootstrapHandle.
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
        Class<?>[] parameters = {GlobalActions$8.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Lazily resolved call sites and method handles, one cell per link.
     */
    private static final class Linkage {
        /**
         * Seven cells, indexed 0 to 6: constructor site, bootstrap, constructor handle, listener
         * site, listener handle, init site and init bootstrap. All instances and threads share
         * them, and a cell never changes once set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * In every Linkage this class creates, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only stores into an empty cell, so when two threads link at once, both
            // return the first stored result and the other one is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access, so a cell that failed to link
            // keeps failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type and any extra values, so arguments[2] is the
         * expected site type. A result that is not a CallSite, or whose target type differs, is
         * rejected. An Error passes through as it is, and any other Throwable is wrapped in
         * BootstrapMethodError.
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
         * Turns a reflective failure into the LinkageError a direct link would raise:
         * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
         * IllegalAccessError, and other kinds become IncompatibleClassChangeError. A LinkageError
         * cause is returned as it is; otherwise the cause is attached, or the exception itself
         * when there is no cause.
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
            // The RuntimeException return type is never produced; it lets callers write throw
            // Linkage.pass(t) so the branch visibly ends, while the unchecked cast to T lets
            // checked exceptions escape.
            throw (T) thrown;
        }
    }
}
