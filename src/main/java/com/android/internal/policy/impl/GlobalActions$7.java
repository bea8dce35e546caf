/*
 * Listens for broadcasts on behalf of one GlobalActions instance. A close-system-dialogs or
 * screen-off broadcast dismisses the dialog unless its reason is "globalactions". An
 * emergency-callback-mode change that reports the phone has left that mode turns airplane mode on,
 * if the owner was waiting for that exit. The constructor and onReceive only forward to static
 * invokers that link a CallSite once via InvokeDynamicSupport.bootstrap, with the private $$robo$$
 * methods as default targets, and cache the site or its LinkageError in Linkage.cells. The
 * per-instance data object is filled lazily by $$robo$init.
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

public class GlobalActions$7 extends BroadcastReceiver implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * The owning dialog whose handler, ECM-wait flag and airplane-mode setter onReceive uses.
     */
    GlobalActions globalActions;

    private void __constructor__(GlobalActions globalActions) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_7$__constructor__(globalActions);
    }

    private void $$robo$$com_android_internal_policy_impl_GlobalActions_7$__constructor__(GlobalActions globalActions) {
    }

    /**
     * Assigns the owner before the superclass constructor and before the linked constructor site
     * runs, so the routed body and onReceive can reach it.
     */
    GlobalActions$7(GlobalActions globalActions) {
        this.globalActions = globalActions;
        super();
        $$robo$init();
        invokeConstructor(this, globalActions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        invokeOnReceive(this, context, intent);
    }

    /**
     * Default target of the onReceive call site. Actions other than close-system-dialogs and
     * screen-off fall into the first branch, where only the ECM-change action can have any effect.
     */
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_7$onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action) && !"android.intent.action.SCREEN_OFF".equals(action)) {
            // Acts only when all three hold: the action is the ECM change, PHONE_IN_ECM_STATE is
            // false (a missing extra also reads as false), and the owner is waiting for ECM exit.
            // For example, an ECM change with the extra true does nothing. The flag is cleared
            // before airplane mode is set, so a repeated broadcast does not set it again.
            if ("android.intent.action.EMERGENCY_CALLBACK_MODE_CHANGED".equals(action) && !intent.getBooleanExtra("PHONE_IN_ECM_STATE", false) && this.globalActions.mIsWaitingForEcmExit) {
                this.globalActions.mIsWaitingForEcmExit = false;
                this.globalActions.changeAirplaneModeSystemSetting(true);
                return;
            }
            return;
        }
        // The reason may be null; "globalactions".equals(null) is false, so a close with no reason
        // still dismisses.
        String reason = intent.getStringExtra("reason");
        // Skips dismissal when the close was raised with reason "globalactions". Any other reason,
        // and any screen-off, posts MESSAGE_DISMISS to the owner's handler instead of dismissing
        // directly on this thread.
        if (!"globalactions".equals(reason)) {
            this.globalActions.mHandler.sendEmptyMessage(GlobalActions.MESSAGE_DISMISS);
        }
    }

    /**
     * Only fills the data slot; it sets no owner and makes no linked constructor call.
     */
    public GlobalActions$7() {
        $$robo$init();
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The null check keeps initialization to one call per instance across both constructors.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Cell 0 caches the constructor site and cell 2 the handle to the private constructor body. A
     * LinkageError from linking is cached, so later constructions rethrow it.
     */
    private static void invokeConstructor(GlobalActions$7 instance, GlobalActions globalActions) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(instance, globalActions);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 caches the shared bootstrap handle. Reflective failures are mapped to LinkageErrors
     * by Linkage.failure before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(1, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match the signature of InvokeDynamicSupport.bootstrap: (Lookup, String, MethodType,
     * MethodHandle, int) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        clsArr[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType constructorType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = GlobalActions$7.class;
        clsArr[1] = GlobalActions.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(GlobalActions$7.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_7$__constructor__", constructorImplType(), GlobalActions$7.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(2, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Leaves out the receiver; findSpecial adds it, giving the same type as constructorType(), as
     * the check in Linkage.site requires.
     */
    private static MethodType constructorImplType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = GlobalActions.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Uses cell 3 for the site and cell 4 for the handle. The argument order (instance, context,
     * intent) must match onReceiveType() for invokeExact.
     */
    private static void invokeOnReceive(GlobalActions$7 instance, Context context, Intent intent) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceive", onReceiveType(), onReceiveHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(instance, context, intent);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onReceiveType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = GlobalActions$7.class;
        clsArr[1] = Context.class;
        clsArr[2] = Intent.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onReceiveHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(GlobalActions$7.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_7$onReceive", onReceiveImplType(), GlobalActions$7.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(4, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Parameter types without the receiver; after findSpecial the handle type becomes
     * (GlobalActions$7, Context, Intent)void.
     */
    private static MethodType onReceiveImplType() {
        Class<?>[] clsArr = new Class[2];
        clsArr[0] = Context.class;
        clsArr[1] = Intent.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Cell 5 caches the initializing site, linked through bootstrapInit from cell 6 with no
     * default target handle.
     */
    private static Object invokeInitializing(GlobalActions$7 instance) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) site.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(6, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = GlobalActions$7.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily links call sites and method handles once and caches them, or the linkage error, per cell.
    private static final class Linkage {
        /**
         * There are 7 slots: 0 for the constructor site, 1 for the bootstrap handle, 2 for the
         * constructor handle, 3–4 for onReceive, 5 for the initializing site, and 6 for
         * bootstrapInit. Each accessor hard-codes its index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The first successful compareAndSet wins. Racing threads all return the stored cell, so
         * they share one linked site or one cached error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rejects a result that is not a CallSite, or whose target type differs from arguments[2].
         * Non-Error throwables are wrapped in BootstrapMethodError, and Errors pass through
         * unchanged.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            if (handle.type().parameterCount() < 2) {
                throw new BootstrapMethodError();
            }
            try {
                if (handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching Error type and falls back to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned instead.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) {
                return (LinkageError) reflection.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflection.getMessage());
            }
            error.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return error;
        }

        /**
         * Rethrows any throwable unchecked through a generic cast. It never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
