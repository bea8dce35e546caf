/*
 * Responds to the result of a keyguard exit request for a PhoneWindowManager: on success it stops
 * app switches, closes system windows with reason "homekey", and starts the dock or home screen.
 * The public callback and the owner constructor delegate to call sites that InvokeDynamicSupport
 * bootstraps around private $$robo$$ bodies. Sites, handles and linkage errors are cached by slot
 * in a static Linkage.cells array of seven shared by all instances. The owner constructor sets
 * this$0 before the constructor site runs, because the callback body relies on it.
 */
package com.android.internal.policy.impl;

import android.app.ActivityManagerNative;
import android.os.RemoteException;
import android.view.WindowManagerPolicy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$8 implements WindowManagerPolicy.OnKeyguardExitResult, ShadowedObject {
    /**
     * Empty body reached through the constructor site; the owner parameter exists only so the
     * handle type matches.
     */
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__(com.android.internal.policy.impl.PhoneWindowManager manager) {
    }

    /**
     * A false result does nothing. On success, app switches are stopped first, then system windows
     * close and home starts. A RemoteException from the activity manager is swallowed, so the home
     * steps still run when that call fails.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$onKeyguardExitResult(boolean success) {
        if (success) {
            try {
                ActivityManagerNative.getDefault().stopAppSwitches();
            } catch (  RemoteException e) {
            }
            this$0.sendCloseSystemWindows("homekey");
            this$0.startDockOrHome();
        }
    }

    /**
     * Owner read by the success path; only the owner constructor sets it.
     */
    com.android.internal.policy.impl.PhoneWindowManager this$0;
    /**
     * Filled once by $$robo$init from the initializing site; null means not yet stored.
     */
    public transient java.lang.Object __robo_data__;

    private void __constructor__(com.android.internal.policy.impl.PhoneWindowManager owner) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__(owner);
    }

    /**
     * Stores the owner, then fills __robo_data__, then runs the constructor body through slot 0.
     */
    PhoneWindowManager$8(com.android.internal.policy.impl.PhoneWindowManager owner) {
        this.this$0 = owner;
        $$robo$init();
        PhoneWindowManager$8.linkConstructor(this, owner);
    }

    /**
     * The success flag is forwarded to the site unchanged; the private body decides what happens.
     */
    @Override
    public void onKeyguardExitResult(boolean success) {
        PhoneWindowManager$8.linkKeyguardExitResult(this, success);
    }

    /**
     * Sets only __robo_data__; this$0 stays null and the constructor site is skipped.
     */
    public PhoneWindowManager$8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The initializing site runs only while __robo_data__ is null; a null result allows a
        // retry on a later call.
        if (__robo_data__ == null) {
            __robo_data__ = PhoneWindowManager$8.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the site, built from the bootstrap (slot 1) and the handle (slot 2). A
     * LinkageError is cached so later calls rethrow it, and invokeExact requires
     * (PhoneWindowManager$8, PhoneWindowManager) argument types.
     */
    private static void linkConstructor(PhoneWindowManager$8 self, com.android.internal.policy.impl.PhoneWindowManager owner) {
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
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared bootstrap handle; reflective failures become cached LinkageErrors through
     * Linkage.failure.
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
        // Lookup, name and site type, followed by the target handle and an int that both callers
        // pass as 0.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, PhoneWindowManager$8.class, com.android.internal.policy.impl.PhoneWindowManager.class);
    }

    /**
     * findSpecial prepends the receiver, so (PhoneWindowManager)void becomes
     * (PhoneWindowManager$8, PhoneWindowManager)void, matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$8.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$__constructor__", constructorImplType(), PhoneWindowManager$8.class), null);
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
     * Slot 3 caches the site and slot 4 its handle; the boolean is passed exactly, with no boxing,
     * because invokeExact needs keyguardExitType.
     */
    private static void linkKeyguardExitResult(PhoneWindowManager$8 self, boolean success) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onKeyguardExitResult",keyguardExitType(),keyguardExitHandle(),0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) link.get()).getTarget().invokeExact(self, success);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType keyguardExitType() {
        return MethodType.methodType(void.class, PhoneWindowManager$8.class, boolean.class);
    }

    /**
     * The lookup type (boolean)void gains the receiver, giving (PhoneWindowManager$8,
     * boolean)void, which site() checks against keyguardExitType.
     */
    private static MethodHandle keyguardExitHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$8.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_8$onKeyguardExitResult", booleanVoidType(), PhoneWindowManager$8.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(4, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType booleanVoidType() {
        return MethodType.methodType(void.class, boolean.class);
    }

    /**
     * Slot 5 uses bootstrapInit (slot 6) with no target handle; the returned Object becomes
     * __robo_data__.
     */
    private static java.lang.Object linkInitializing(PhoneWindowManager$8 self) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initializingType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) link.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                link = Linkage.keep(6, null, Linkage.failure(reflectionError));
            } catch (LinkageError error) {
                link = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, PhoneWindowManager$8.class);
    }

    // Caches each resolved call site or method handle, or the error its resolution failed with.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one for each site or handle in this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final java.lang.Object invoker;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object invoker, java.lang.LinkageError error) {
            this.invoker = invoker;
            this.error = error;
        }

        /**
         * Only the first value stored in an empty slot is kept, so racing threads read back the
         * same Linkage, success or error.
         */
        static Linkage keep(int cell, java.lang.Object invoker, java.lang.LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(invoker, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure, so a broken link fails the same way on every call.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return invoker;
        }

        /**
         * Rejects a non-CallSite result or a target whose type differs from args[2], the requested
         * site type. Errors pass through, and other throwables become BootstrapMethodError.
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
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is passed through the identity handle for the class in args[2].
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
         * Unwraps a LinkageError cause; otherwise it maps the reflective exception to the matching
         * LinkageError subtype, falling back to IncompatibleClassChangeError, and keeps the
         * original cause.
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
         * Throws its argument unchanged through an unchecked cast and never returns.
         */
        static<T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
