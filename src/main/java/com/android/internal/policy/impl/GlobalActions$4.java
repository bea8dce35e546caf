/*
 * Defines a single-press global action whose body starts the system settings screen in a new task,
 * and whose two flag methods each return true. No public method runs its body directly. Each calls
 * a static invoke helper that, on first use, links a call site through a bootstrap method on
 * Robolectric's InvokeDynamicSupport, passing a handle to the private $$robo$$ body, and then
 * invokes whatever target that call site holds. Every link result, including a failure, is cached
 * in a shared static array of eleven cells, so later calls reuse it. The constructor fills
 * __robo_data__ from an initializing call site before it dispatches the constructor body.
 */
package com.android.internal.policy.impl;

import android.content.Intent;
import android.provider.Settings;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing the per-instance __robo_data__ through $$robo$getData.
 */
public class GlobalActions$4 extends GlobalActions.SinglePressAction implements ShadowedObject {

    /**
     * Target of the constructor call site; its body is empty, so storing globalActions happens in
     * the Java constructor itself.
     */
    private void $$robo$$com_android_internal_policy_impl_GlobalActions_4$__constructor__(GlobalActions globalActions, int aIcon, int aMessage) {}

    private void __constructor__(final GlobalActions globalActions, int aIcon, int aMessage) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_4$__constructor__(globalActions, aIcon, aMessage);
    }

    /**
     * Outer instance whose mContext starts the settings activity in the onPress body.
     */
    GlobalActions globalActions;

    /**
     * Order matters: super runs first, then the field is set, then __robo_data__ is filled, so the
     * data already exists when the constructor call site is invoked.
     */
    GlobalActions$4(GlobalActions globalActions, int aIcon, int aMessage) {
        super(aIcon, aMessage);
        this.globalActions = globalActions;
        $$robo$init();
        invokeConstructor(this, globalActions, aIcon, aMessage);
    }



    @Override
    public void onPress() {
        // Runs whatever target the slot 3 call site holds, not the $$robo$$ body directly.
        invokeOnPress(this);
    }

    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_4$onPress() {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity;
        // FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing settings instance in that
        // task.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        globalActions.mContext.startActivity(intent);
    }

    @Override
    public boolean showDuringKeyguard() {
        return invokeShowDuringKeyguard(this);
    }

    private final boolean $$robo$$com_android_internal_policy_impl_GlobalActions_4$showDuringKeyguard() {
        // The public showDuringKeyguard returns whatever the call site target yields, which need
        // not be this constant.
        return true;
    }

    @Override
    public boolean showBeforeProvisioning() {
        return invokeShowBeforeProvisioning(this);
    }

    private final boolean $$robo$$com_android_internal_policy_impl_GlobalActions_4$showBeforeProvisioning() {
        return true;
    }


    /**
     * Per-instance, transient and null until $$robo$init runs.
     */
    public transient java.lang.Object __robo_data__;

    protected void $$robo$init() {
        // The null check means repeated calls keep the first value and do not invoke the
        // initializing call site again.
        if (__robo_data__ == null) {
          __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily linked call sites and method handles, one cell per slot; link failures are kept and rethrown.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onPress
         * site, 4 onPress handle, 5 and 6 showDuringKeyguard site and handle, 7 and 8
         * showBeforeProvisioning site and handle, 9 initializing site, 10 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets the first writer win. If two threads race, both may build a Linkage,
         * but the loser's CAS fails and it returns the winner's cell, so every caller sees one
         * value per slot.
         */
        static Linkage keep(int slot, Object value, LinkageError error) { Linkage fresh = new Linkage(value, error); return cells.compareAndSet(slot, null, fresh) ? fresh : cells.get(slot); }
        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * and is never retried.
         */
        Object get() { if (error != null) throw error; return value; }
    
        /**
         * args must be lookup, name, MethodType, then any extra bootstrap arguments; args[2] is
         * the type the call site's target must match exactly. Errors propagate unchanged, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
    
        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. args[2] is
         * treated as a Class, and the identity handle converts the bootstrap result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
    
        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError and NoSuchFieldException to NoSuchFieldError, with
         * IncompatibleClassChangeError for any other case.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause()); return error;
        }
    
        /**
         * The unchecked cast to T lets a checked Throwable from invokeExact escape unwrapped. It
         * never returns; the RuntimeException return type only lets callers write throw.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static void invokeConstructor(GlobalActions$4 receiver, GlobalActions globalActions, int aIcon, int aMessage) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle target = constructorHandle();
                // The trailing 0 fills the int parameter of bootstrapType. If constructorHandle
                // throws, the LinkageError is caught here too, so slots 2 and 0 both hold the
                // error.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", selfConstructorType(), target, 0), null);
            } catch (LinkageError e) { linkage = Linkage.keep(0, null, e); }
        }
        // invokeExact needs the exact type (GlobalActions$4, GlobalActions, int, int)void, which
        // site() already checked against selfConstructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, globalActions, aIcon, aMessage);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }



    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Shared by the constructor, onPress, showDuringKeyguard and
                // showBeforeProvisioning sites; it is resolved once and cached in slot 1.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(1, null, e); }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType selfConstructorType() {
        return MethodType.methodType(void.class, GlobalActions$4.class,  GlobalActions.class, int.class, int.class);
    }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with GlobalActions$4 as caller binds the private body without
                // virtual dispatch. Its handle type gains the receiver first, giving
                // (GlobalActions$4, GlobalActions, int, int)void, which matches
                // selfConstructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(GlobalActions$4.class, 
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_4$__constructor__", constructorArgsType(), GlobalActions$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(2, null, e); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType constructorArgsType() {
        return MethodType.methodType(void.class, GlobalActions.class, int.class, int.class);
    }
    private static void invokeOnPress(GlobalActions$4 receiver) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle target = onPressHandle();
                // The site is linked against selfVoidType, the receiver-first form of the onPress
                // body handle from slot 4.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPress", selfVoidType(), target, 0), null);
            } catch (LinkageError e) { linkage = Linkage.keep(3, null, e); }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType selfVoidType() {
        return MethodType.methodType(void.class, GlobalActions$4.class);
    }
    private static MethodHandle onPressHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(GlobalActions$4.class, 
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_4$onPress", noArgVoidType(), GlobalActions$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(4, null, e); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class, new Class<?>[]{});
    }
    private static boolean invokeShowDuringKeyguard(GlobalActions$4 receiver) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle target = showDuringKeyguardHandle();
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "showDuringKeyguard", selfBooleanType(), target, 0), null);
            } catch (LinkageError e) { linkage = Linkage.keep(5, null, e); }
        }
        try {
            // The (boolean) cast is part of the invokeExact call type; without it the call would
            // expect an Object return and fail with WrongMethodTypeException.
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodType selfBooleanType() {
        return MethodType.methodType(boolean.class, GlobalActions$4.class);
    }
    private static MethodHandle showDuringKeyguardHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(GlobalActions$4.class, 
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_4$showDuringKeyguard", noArgBooleanType(), GlobalActions$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(6, null, e); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType noArgBooleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{});
    }
    private static boolean invokeShowBeforeProvisioning(GlobalActions$4 receiver) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                MethodHandle target = showBeforeProvisioningHandle();
                // Reuses selfBooleanType, since both flag methods have the same
                // (GlobalActions$4)boolean shape.
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "showBeforeProvisioning", selfBooleanType(), target, 0), null);
            } catch (LinkageError e) { linkage = Linkage.keep(7, null, e); }
        }
        try {
            return (boolean)((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle showBeforeProvisioningHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(GlobalActions$4.class, 
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_4$showBeforeProvisioning", noArgBooleanType(), GlobalActions$4.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(8, null, e); }
        }
        return (MethodHandle) linkage.get();
    }


    private static Object invokeInitializing(GlobalActions$4 receiver) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                // Uses the three-argument bootstrapInit, with no body handle and no int argument,
                // unlike the other sites.
                linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) { linkage = Linkage.keep(9, null, e); }
        }
        try {
            // No cast is needed because initializingType returns Object, matching invokeExact's
            // declared Object result.
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) { linkage = Linkage.keep(10, null, e); }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Only lookup, name and type; this matches the three arguments passed in invokeInitializing.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, GlobalActions$4.class);
    }
}
