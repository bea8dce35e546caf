/*
 * Receives broadcasts and, for the dream start and stop actions, forwards them to the keyguard
 * delegate held by the enclosing PhoneWindowManager. The public onReceive and the outer-instance
 * constructor do not run their bodies directly. Each goes through a call site that
 * InvokeDynamicSupport.bootstrap links once, given a special handle to the matching private
 * $$robo$$ method; the site's target is then invoked. Linked sites and handles are cached in the
 * seven static cells of MemoizedConstantSite, shared by all instances. Each construction also
 * fills __robo_data__ once through the bootstrapInit call site.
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

public class PhoneWindowManager$16
        extends BroadcastReceiver implements ShadowedObject {

    /**
     * Enclosing manager whose keyguard delegate receives the dream callbacks; set by the
     * one-argument constructor and left null by the no-argument one.
     */
    PhoneWindowManager phoneWindowManager;

    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_16$__constructor__(PhoneWindowManager manager) {
    }

    /**
     * Body reached from onReceive through cell 3's call site. The action is compared with the
     * constant as receiver of equals, so a null action matches neither branch; that broadcast,
     * like any other action, is ignored.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_16$onReceive(Context context, Intent intent) {
        if ("android.intent.action.DREAMING_STARTED".equals(intent.getAction())) {
            // The delegate is read fresh on each broadcast, and the callback is skipped while it
            // is null, so such a broadcast does nothing.
            if (phoneWindowManager.mKeyguardDelegate != null) {
                phoneWindowManager.mKeyguardDelegate.onDreamingStarted();
            }
        } else if ("android.intent.action.DREAMING_STOPPED".equals(intent.getAction())) {
            if (phoneWindowManager.mKeyguardDelegate != null) {
                phoneWindowManager.mKeyguardDelegate.onDreamingStopped();
            }
        }
    }

    private void __constructor__(PhoneWindowManager outer) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_16$__constructor__(outer);
    }

    PhoneWindowManager$16(PhoneWindowManager manager) {
        super();
        // The outer reference is stored before $$robo$init and the constructor call site run, so
        // anything they reach already sees it set.
        phoneWindowManager = manager;
        $$robo$init();
        // Cell 0's call site is invoked with this and the manager, and its linked handle targets
        // the private $$robo$$ constructor method.
        invokeConstructor(this, manager);
    }

    @java.lang.Override
    public void onReceive(Context context, Intent intent) {
        // Dispatches through cell 3's call site instead of calling the private body; a failed link
        // surfaces as the stored LinkageError on every broadcast.
        invokeOnReceive(this, context, intent);
    }

    /**
     * Per-instance value returned by the bootstrapInit call site; transient, so it is left out of
     * serialized state, and returned as is by $$robo$getData.
     */
    public transient Object __robo_data__;

    public PhoneWindowManager$16() {
        super();
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps initialization to one call site invocation per instance, even when
        // $$robo$init runs more than once.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links only when cell 0 is empty, passing the bootstrap the lookup, the name
     * "__constructor__", the type (PhoneWindowManager$16, PhoneWindowManager)void, cell 2's handle
     * and the int 0.
     */
    private static void invokeConstructor(PhoneWindowManager$16 receiver, PhoneWindowManager outer) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(0);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(0,
                        MemoizedConstantSite.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                MethodType.methodType(void.class, PhoneWindowManager$16.class, PhoneWindowManager.class),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is stored instead of a call site, so this and every later
                // construction rethrow the same error from site.get() rather than linking again.
                site = MemoizedConstantSite.memoize(0, null, error);
            }
        }
        // invokeExact needs the target type to match exactly, which linkCallSite has already
        // checked; anything the target throws is rethrown unchanged through sneakyThrow.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(receiver, outer);
        } catch (Throwable t) {
            throw MemoizedConstantSite.sneakyThrow(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType, MethodHandle,
     * int)CallSite and caches it in cell 1, shared by the constructor and onReceive sites.
     */
    private static MethodHandle bootstrapHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(1);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                        MethodType.class, MethodHandle.class, int.class);
                handle = MemoizedConstantSite.memoize(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type), null);
            } catch (ReflectiveOperationException e) {
                // The reflective exception is turned into the matching LinkageError before
                // caching, so callers only ever see errors thrown by get().
                handle = MemoizedConstantSite.memoize(1, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private constructor
     * body; it prepends the receiver, giving (PhoneWindowManager$16, PhoneWindowManager)void,
     * cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(2);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(void.class, PhoneWindowManager.class);
                handle = MemoizedConstantSite.memoize(2,
                        MethodHandles.lookup().findSpecial(PhoneWindowManager$16.class,
                                "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_16$__constructor__", type,
                                PhoneWindowManager$16.class),
                        null);
            } catch (ReflectiveOperationException e) {
                handle = MemoizedConstantSite.memoize(2, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(2, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static void invokeOnReceive(PhoneWindowManager$16 receiver, Context context, Intent intent) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(3);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(3,
                        MemoizedConstantSite.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "onReceive",
                                MethodType.methodType(void.class, PhoneWindowManager$16.class, Context.class, Intent.class),
                                onReceiveHandle(), 0),
                        null);
            } catch (LinkageError error) {
                site = MemoizedConstantSite.memoize(3, null, error);
            }
        }
        try {
            ((CallSite) site.get()).getTarget().invokeExact(receiver, context, intent);
        } catch (Throwable t) {
            throw MemoizedConstantSite.sneakyThrow(t);
        }
    }

    /**
     * The MethodType lists only Context and Intent; findSpecial adds the receiver, so the handle's
     * type (PhoneWindowManager$16, Context, Intent)void matches the type cell 3 asks the bootstrap
     * for.
     */
    private static MethodHandle onReceiveHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(4);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(void.class, Context.class, Intent.class);
                handle = MemoizedConstantSite.memoize(4,
                        MethodHandles.lookup().findSpecial(PhoneWindowManager$16.class,
                                "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_16$onReceive", type,
                                PhoneWindowManager$16.class),
                        null);
            } catch (ReflectiveOperationException e) {
                handle = MemoizedConstantSite.memoize(4, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(4, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Cell 5 is linked through bootstrapInit with only the lookup, the name "initializing" and the
     * type (PhoneWindowManager$16)Object, matching the three-parameter bootstrap resolved in cell
     * 6.
     */
    private static Object invokeInit(PhoneWindowManager$16 receiver) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(5);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(5,
                        MemoizedConstantSite.linkCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                MethodType.methodType(Object.class, PhoneWindowManager$16.class)),
                        null);
            } catch (LinkageError error) {
                site = MemoizedConstantSite.memoize(5, null, error);
            }
        }
        try {
            // The result becomes __robo_data__; if it is null the field stays null, so a later
            // $$robo$init call invokes this site again.
            return ((CallSite) site.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw MemoizedConstantSite.sneakyThrow(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(6);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                        MethodType.class);
                handle = MemoizedConstantSite.memoize(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type), null);
            } catch (ReflectiveOperationException e) {
                handle = MemoizedConstantSite.memoize(6, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(6, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    // One lazily linked call site or method handle per cell; a linkage failure is kept and rethrown on each use.
    private static final class MemoizedConstantSite {
        /**
         * Indexes 0 to 6 are the slots used above; a slot stays null until its first memoize and
         * never changes afterwards.
         */
        static final AtomicReferenceArray<MemoizedConstantSite> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * get() throws error when it is set and otherwise returns value, so a cell yields either
         * its linked object or its failure.
         */
        final LinkageError error;

        MemoizedConstantSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static MemoizedConstantSite memoize(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win. If two threads link one cell at
            // once, the later result is discarded and both return the stored entry, so a late
            // failure cannot replace an earlier success.
            cells.compareAndSet(cell, null, new MemoizedConstantSite(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Arguments go to the bootstrap in order, so arguments[2] is the requested MethodType; a
         * result that is not a CallSite, or whose target type differs from it, is rejected.
         */
        static Object linkCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged, and other throwables, such as the
                // ClassCastException or WrongMethodTypeException above, become
                // BootstrapMethodError, a LinkageError, which is the only kind the callers catch.
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError with the same message whose cause is that exception; types
         * not matched below fall back to IncompatibleClassChangeError.
         */
        static LinkageError linkageError(ReflectiveOperationException thrown) {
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
