/*
 * Handles system swipe gestures for a PhoneWindowManager by asking it to show its status bar or
 * navigation bar transiently. Each public callback and the owner constructor call a static link
 * helper instead of running a body directly. On first use, that helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite built from the matching private $$robo$$ body and
 * then invokes the site's target exactly. Resolved sites, handles and linkage errors are cached by
 * slot in Linkage.cells and shared by every instance. The owner constructor stores this$0 before
 * any site runs, fills __robo_data__ through $$robo$init, and only then runs the constructor site.
 */
package com.android.internal.policy.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$7 implements com.android.internal.policy.impl.SystemGesturesPointerEventListener.Callbacks, ShadowedObject {
    /**
     * Empty body that the constructor call site reaches through constructorHandle; the owner
     * argument is accepted only so the handle type matches the site.
     */
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__(com.android.internal.policy.impl.PhoneWindowManager manager) {
    }

    /**
     * A null mStatusBar turns a top swipe into a no-op; otherwise the owner decides how the bar is
     * shown.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromTop() {
        if (this$0.mStatusBar != null) {
            this$0.requestTransientBars(this$0.mStatusBar);
        }
    }

    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromBottom() {
        // Acts only when the navigation bar exists and sits at the bottom. When
        // mNavigationBarOnBottom is false, onSwipeFromRight covers the bar instead, so at most one
        // of the two handlers fires for a given layout.
        if (this$0.mNavigationBar != null && this$0.mNavigationBarOnBottom) {
            this$0.requestTransientBars(this$0.mNavigationBar);
        }
    }

    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromRight() {
        if (this$0.mNavigationBar != null && !this$0.mNavigationBarOnBottom) {
            this$0.requestTransientBars(this$0.mNavigationBar);
        }
    }

    /**
     * Empty body, so the debug gesture changes nothing.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onDebug() {
    }

    /**
     * Owner read by every swipe body; the owner constructor sets it before any site runs.
     */
    com.android.internal.policy.impl.PhoneWindowManager this$0;
    /**
     * Per-instance value returned by the initializing site; null means $$robo$init has not stored
     * a value yet.
     */
    public transient java.lang.Object __robo_data__;

    private void __constructor__(com.android.internal.policy.impl.PhoneWindowManager owner) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__(owner);
    }

    /**
     * Order matters: this$0 is stored first, then __robo_data__ is filled, and the private
     * constructor body runs last through the linked site.
     */
    PhoneWindowManager$7(com.android.internal.policy.impl.PhoneWindowManager owner) {
        this.this$0 = owner;
        $$robo$init();
        PhoneWindowManager$7.linkConstructor(this, owner);
    }

    /**
     * Every target is reached through linkSwipeFromTop, so the behaviour depends on whatever
     * target the bootstrapped site holds.
     */
    @Override
    public void onSwipeFromTop() {
        PhoneWindowManager$7.linkSwipeFromTop(this);
    }

    @Override
    public void onSwipeFromBottom() {
        PhoneWindowManager$7.linkSwipeFromBottom(this);
    }

    @Override
    public void onSwipeFromRight() {
        PhoneWindowManager$7.linkSwipeFromRight(this);
    }

    @Override
    public void onDebug() {
        PhoneWindowManager$7.linkDebug(this);
    }

    /**
     * Leaves this$0 null and skips the constructor site; only __robo_data__ is set.
     */
    public PhoneWindowManager$7() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null, so a null result lets a
        // later call try again.
        if (__robo_data__ == null) {
            __robo_data__ = PhoneWindowManager$7.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor site. The first call resolves the bootstrap (slot 1) and the
     * target handle (slot 2) and then builds the site. A LinkageError is cached in slot 0, so
     * later calls rethrow it instead of retrying. invokeExact needs the static argument types to
     * match constructorSiteType exactly.
     */
    private static void linkConstructor(PhoneWindowManager$7 self, com.android.internal.policy.impl.PhoneWindowManager owner) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorSiteType(),constructorHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self, owner);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked ones included, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle that all four callback sites
     * and the constructor site share. A reflective failure is mapped to a LinkageError and cached,
     * and get() rethrows it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(1, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, site name and site type come first, then the target handle and an int; every
        // link helper here passes 0 for the int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, PhoneWindowManager$7.class, com.android.internal.policy.impl.PhoneWindowManager.class);
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private body. Its
     * type gains the receiver as first parameter: (PhoneWindowManager) becomes
     * (PhoneWindowManager$7, PhoneWindowManager)void, which equals constructorSiteType, as site()
     * requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$7.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$__constructor__", constructorImplType(), PhoneWindowManager$7.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(2, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, com.android.internal.policy.impl.PhoneWindowManager.class);
    }

    /**
     * Slot 3 caches the site and slot 4 the handle; failures are cached the same way as in
     * linkConstructor.
     */
    private static void linkSwipeFromTop(PhoneWindowManager$7 self) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onSwipeFromTop",instanceVoidType(),swipeFromTopHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared site type (PhoneWindowManager$7)void for the three swipe sites and the debug site.
     */
    private static MethodType instanceVoidType() {
        return MethodType.methodType(void.class, PhoneWindowManager$7.class);
    }

    private static MethodHandle swipeFromTopHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$7.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromTop", noArgVoidType(), PhoneWindowManager$7.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(4, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * findSpecial prepends the receiver to this type, so each no-arg body's handle ends up as
     * instanceVoidType.
     */
    private static MethodType noArgVoidType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Slot 5 caches the site and slot 6 its handle; the body also checks mNavigationBarOnBottom.
     */
    private static void linkSwipeFromBottom(PhoneWindowManager$7 self) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onSwipeFromBottom",instanceVoidType(),swipeFromBottomHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle swipeFromBottomHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, MethodHandles.lookup().findSpecial(PhoneWindowManager$7.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromBottom", noArgVoidType(), PhoneWindowManager$7.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(6, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Slot 7 caches the site and slot 8 its handle.
     */
    private static void linkSwipeFromRight(PhoneWindowManager$7 self) {
        Linkage link = Linkage.cells.get(7);
        if (link == null) {
            try {
                link = Linkage.keep(7, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onSwipeFromRight",instanceVoidType(),swipeFromRightHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle swipeFromRightHandle() {
        Linkage link = Linkage.cells.get(8);
        if (link == null) {
            try {
                link = Linkage.keep(8, MethodHandles.lookup().findSpecial(PhoneWindowManager$7.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onSwipeFromRight", noArgVoidType(), PhoneWindowManager$7.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(8, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Slot 9 caches the site and slot 10 its handle; the target body is empty.
     */
    private static void linkDebug(PhoneWindowManager$7 self) {
        Linkage link = Linkage.cells.get(9);
        if (link == null) {
            try {
                link = Linkage.keep(9, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onDebug",instanceVoidType(),debugHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle debugHandle() {
        Linkage link = Linkage.cells.get(10);
        if (link == null) {
            try {
                link = Linkage.keep(10, MethodHandles.lookup().findSpecial(PhoneWindowManager$7.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_7$onDebug", noArgVoidType(), PhoneWindowManager$7.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(10, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Slot 11 uses bootstrapInit (slot 12) with only lookup, name and type and no target handle.
     * The site maps an instance to the Object that $$robo$init stores.
     */
    private static java.lang.Object linkInitializing(PhoneWindowManager$7 self) {
        Linkage link = Linkage.cells.get(11);
        if (link == null) {
            try {
                link = Linkage.keep(11, Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initializingType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(11, null, error);
            }
        }
        try {
            return ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage link = Linkage.cells.get(12);
        if (link == null) {
            try {
                link = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(12, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, PhoneWindowManager$7.class);
    }

    // Caches each resolved call site or method handle, or the error its resolution failed with.
    private static final class Linkage {
        /**
         * Thirteen slots, indices 0 to 12, one for each site or handle above; a new link needs a
         * free index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final java.lang.Object invoker;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object invoker, java.lang.LinkageError error) {
            this.invoker = invoker;
            this.error = error;
        }

        static Linkage keep(int cell, java.lang.Object invoker, java.lang.LinkageError error) {
            // compareAndSet installs only into an empty slot. When two threads race, the first
            // value stored wins and both read it back, and a cached error also stays for good.
            cells.compareAndSet(cell, null, new Linkage(invoker, error));
            return cells.get(cell);
        }

        java.lang.Object get() {
            // A failed link throws the same cached error on every call.
            if (error != null) {
                throw error;
            }
            return invoker;
        }

        /**
         * Errors from the bootstrap pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError. args[2] is the requested site type; for onSwipeFromTop it is
         * (PhoneWindowManager$7)void, and a target of any other type is rejected.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals((args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (java.lang.Error thrownError) {
                throw thrownError;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup, then
                // returns the bootstrap's result after the identity handle for the class in
                // args[2] checks it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error thrownError) {
                throw thrownError;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A wrapped LinkageError is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError, with its cause set to the inner cause or to the exception
         * itself.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            java.lang.LinkageError failure = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                failure = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                failure = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                failure = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            failure.initCause((cause.getCause() == null ? cause : cause.getCause()));
            return failure;
        }

        /**
         * Never returns; the unchecked cast to T lets callers write throw pass(x) while the
         * original throwable propagates unchanged.
         */
        static<T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
