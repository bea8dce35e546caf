/*
 * Defines a global-actions entry that switches to one given user when pressed, is offered while
 * the keyguard is up, and is not offered before provisioning. The constructor and each overridden
 * method do no work themselves. Each hands the call to a static invoker that links a CallSite once
 * through Robolectric's InvokeDynamicSupport.bootstrap, passing a special handle to the matching
 * private $$robo$$ method as the default target, and then calls that site exactly. Linked handles
 * and call sites, or the LinkageError that stopped linking, are cached in the shared Linkage.cells
 * array, so later calls from any instance reuse them. A per-instance data object is created lazily
 * by $$robo$init before the routed constructor call.
 */
package com.android.internal.policy.impl;

import android.app.ActivityManagerNative;
import android.content.pm.UserInfo;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so the data object made at construction can be read back through
 * $$robo$getData.
 */
public class GlobalActions$6 extends GlobalActions.SinglePressAction implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns for this instance. It is null until
     * $$robo$init fills it, and transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * The user whose id onPress passes to switchUser. It is read only at press time, so a null
     * user fails then and not at construction.
     */
    UserInfo user;
    GlobalActions globalActions;

    private void __constructor__(GlobalActions globalActions, int i, Drawable drawable, CharSequence charSequence, UserInfo user) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_6$__constructor__(globalActions, i, drawable, charSequence, user);
    }

    private void $$robo$$com_android_internal_policy_impl_GlobalActions_6$__constructor__(GlobalActions globalActions, int i, Drawable drawable, CharSequence charSequence, UserInfo userInfo) {
    }

    /**
     * Fields are set first, then the superclass constructor runs, then the data slot is filled,
     * and only then does the linked constructor site run. This way the routed constructor body and
     * any later onPress see user and globalActions already assigned.
     */
    GlobalActions$6(GlobalActions globalActions, int i, Drawable drawable, CharSequence charSequence, UserInfo user) {
        this.globalActions = globalActions;
        this.user = user;
        super(i, drawable, charSequence);
        $$robo$init();
        invokeConstructor(this, globalActions, i, drawable, charSequence, user);
    }

    @Override
    public void onPress() {
        invokeOnPress(this);
    }

    /**
     * Default target of the onPress call site. It asks the activity manager to switch to
     * this.user.id. A RemoteException is only logged under the "GlobalActions" tag, so a failed
     * switch leaves the dialog flow running with no error reaching the caller.
     */
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_6$onPress() {
        try {
            ActivityManagerNative.getDefault().switchUser(this.user.id);
        } catch (RemoteException re) {
            Log.e("GlobalActions", "Couldn't switch user " + re);
        }
    }

    @Override
    public boolean showDuringKeyguard() {
        return invokeShowDuringKeyguard(this);
    }

    /**
     * Default target for showDuringKeyguard. It always answers true, so the entry stays available
     * while the keyguard is showing.
     */
    private final boolean $$robo$$com_android_internal_policy_impl_GlobalActions_6$showDuringKeyguard() {
        return true;
    }

    @Override
    public boolean showBeforeProvisioning() {
        return invokeShowBeforeProvisioning(this);
    }

    /**
     * Default target for showBeforeProvisioning. It always answers false, so the entry is not
     * offered on a device that is not yet provisioned.
     */
    private final boolean $$robo$$com_android_internal_policy_impl_GlobalActions_6$showBeforeProvisioning() {
        return false;
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The null check makes initialization happen at most once per instance, even if more than one
     * constructor path calls this.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Cell 0 caches the constructor call site. On first use it is linked; a LinkageError thrown
     * while linking is cached too, so every later construction rethrows that same error instead of
     * retrying.
     */
    private static void invokeConstructor(GlobalActions$6 instance, GlobalActions globalActions, int i, Drawable drawable, CharSequence charSequence, UserInfo userInfo) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                // The bootstrap arguments are the lookup, the name, the call-site type with the
                // receiver first, the default implementation handle, and the int 0. Linkage.site
                // checks that the returned site's target has exactly constructorType().
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(instance, globalActions, i, drawable, charSequence, userInfo);
        } catch (Throwable th) {
            // Linkage.pass rethrows the target's exception unchanged, checked exceptions included,
            // so callers see what the routed body threw.
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle that all four linked sites share. A reflective
     * lookup failure is turned into the matching LinkageError and cached in its place.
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
     * Gives the bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning
     * CallSite. This shape must match InvokeDynamicSupport.bootstrap exactly, or findStatic fails.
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
        Class<?>[] clsArr = new Class[6];
        clsArr[0] = GlobalActions$6.class;
        clsArr[1] = GlobalActions.class;
        clsArr[2] = Integer.TYPE;
        clsArr[3] = Drawable.class;
        clsArr[4] = CharSequence.class;
        clsArr[5] = UserInfo.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Cell 2 caches a special handle to the private constructor body. findSpecial with this class
     * as the caller binds it non-virtually, so subclasses cannot override the target.
     */
    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(GlobalActions$6.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_6$__constructor__", constructorImplType(), GlobalActions$6.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(2, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Leaves out the receiver because findSpecial adds it as the first parameter. The resulting
     * handle type then equals constructorType(), which the site check requires.
     */
    private static MethodType constructorImplType() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = GlobalActions.class;
        clsArr[1] = Integer.TYPE;
        clsArr[2] = Drawable.class;
        clsArr[3] = CharSequence.class;
        clsArr[4] = UserInfo.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Same caching scheme as invokeConstructor, using cell 3 for the site and cell 4 for the
     * onPress handle.
     */
    private static void invokeOnPress(GlobalActions$6 instance) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPress", onPressType(), onPressHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType onPressType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = GlobalActions$6.class;
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    private static MethodHandle onPressHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(GlobalActions$6.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_6$onPress", onPressImplType(), GlobalActions$6.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(4, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType onPressImplType() {
        Class<?>[] clsArr = new Class[0];
        return MethodType.methodType(Void.TYPE, clsArr);
    }

    /**
     * Uses cells 5 and 6. The (boolean) cast must match the boolean return in booleanSelfType()
     * for invokeExact to accept the call.
     */
    private static boolean invokeShowDuringKeyguard(GlobalActions$6 instance) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "showDuringKeyguard", booleanSelfType(), showDuringKeyguardHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Shared call-site type (GlobalActions$6) returning boolean, used by both flag queries. It
     * equals noArgBooleanType() once findSpecial adds the receiver.
     */
    private static MethodType booleanSelfType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = GlobalActions$6.class;
        return MethodType.methodType(Boolean.TYPE, clsArr);
    }

    private static MethodHandle showDuringKeyguardHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(GlobalActions$6.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_6$showDuringKeyguard", noArgBooleanType(), GlobalActions$6.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(6, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType noArgBooleanType() {
        Class<?>[] clsArr = new Class[0];
        return MethodType.methodType(Boolean.TYPE, clsArr);
    }

    /**
     * Uses cells 7 and 8 in the same way as invokeShowDuringKeyguard.
     */
    private static boolean invokeShowBeforeProvisioning(GlobalActions$6 instance) {
        Linkage site = Linkage.cells.get(7);
        if (site == null) {
            try {
                site = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "showBeforeProvisioning", booleanSelfType(), showBeforeProvisioningHandle(), 0), null);
            } catch (LinkageError error) {
                site = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) site.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle showBeforeProvisioningHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, MethodHandles.lookup().findSpecial(GlobalActions$6.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_6$showBeforeProvisioning", noArgBooleanType(), GlobalActions$6.class), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(8, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Cell 9 caches the initializing site. It is linked through bootstrapInit with only lookup,
     * name and type, so no default target handle is passed here.
     */
    private static Object invokeInitializing(GlobalActions$6 instance) {
        Linkage site = Linkage.cells.get(9);
        if (site == null) {
            try {
                site = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                site = Linkage.keep(9, null, error);
            }
        }
        try {
            return ((CallSite) site.get()).getTarget().invokeExact(instance);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflection) {
                cell = Linkage.keep(10, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Three-parameter bootstrap shape (Lookup, String, MethodType) returning CallSite, used for
     * bootstrapInit.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArr = new Class[1];
        clsArr[0] = GlobalActions$6.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    // Lazily links call sites and method handles once and caches them, or the linkage error, per cell.
    private static final class Linkage {
        /**
         * There are 11 slots: 0 and 1 for the constructor site and the bootstrap handle, 2 for the
         * constructor handle, 3–4 for onPress, 5–6 for showDuringKeyguard, 7–8 for
         * showBeforeProvisioning, 9 for the initializing site, and 10 for bootstrapInit. The
         * indices are hard-coded in each accessor and must stay in step with this size.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A failed cell throws its stored error on every read, so one linkage failure keeps
         * failing the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * compareAndSet from null means the first writer wins. Every racing thread then returns
         * the stored cell, not its own candidate, so all threads share one site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * The result must be a CallSite whose target type equals arguments[2], the requested
         * MethodType. Errors pass through as they are; any other throwable, such as a plain
         * exception from the bootstrap, is wrapped in BootstrapMethodError.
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
         * Turns a reflective failure into the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause. A cause that is already a LinkageError is returned as
         * it is.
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
         * Throws the given throwable through an unchecked generic cast, so checked exceptions need
         * no declaration. It never returns; the return type only lets callers write throw
         * Linkage.pass(th).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
