/*
 * Handles the user-switched broadcast for the enclosing PhoneWindowManager. It calls
 * onChange(false) on the settings observer, then, under the window manager lock, clears the cached
 * system UI flags and calls updateSystemUiVisibilityLw. Constructor and onReceive bodies run
 * through call sites linked on first use by InvokeDynamicSupport, given special handles to the
 * private $$robo$$ methods. Those sites and handles live in seven static cells of
 * MemoizedConstantSite, shared across instances, and each instance's __robo_data__ is filled once
 * through a separate bootstrapInit site.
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

public class PhoneWindowManager$17
        extends BroadcastReceiver implements ShadowedObject {

    /**
     * Enclosing manager whose settings observer, lock and flags the user-switch handling uses;
     * null after the no-argument constructor.
     */
    PhoneWindowManager phoneWindowManager;

    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_17$__constructor__(PhoneWindowManager manager) {
    }

    /**
     * Reached through cell 3's call site; because the constant is the receiver of equals, a null
     * or any other action changes nothing.
     */
    private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_17$onReceive(Context context, Intent intent) {
        if ("android.intent.action.USER_SWITCHED".equals(intent.getAction())) {
            // The settings observer is notified before the lock is taken, so onChange does not run
            // while this handler holds the window manager lock.
            phoneWindowManager.mSettingsObserver.onChange(false);
            // The flag reset and the visibility update share one critical section, so no other
            // holder of this lock sees mLastSystemUiFlags at 0 before updateSystemUiVisibilityLw
            // has run.
            synchronized (phoneWindowManager.mWindowManagerFuncs.getWindowManagerLock()) {
                // Zero clears every stored flag bit, so the update that follows starts from an
                // empty last value instead of the one kept before the switch.
                phoneWindowManager.mLastSystemUiFlags = 0;
                phoneWindowManager.updateSystemUiVisibilityLw();
            }
        }
    }

    private void __constructor__(PhoneWindowManager outer) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_17$__constructor__(outer);
    }

    PhoneWindowManager$17(PhoneWindowManager manager) {
        super();
        // Assigned before $$robo$init and the constructor call site, so both already see the outer
        // reference.
        phoneWindowManager = manager;
        $$robo$init();
        invokeConstructor(this, manager);
    }

    @java.lang.Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast goes through cell 3's call site, and a failed link rethrows the same
        // stored error each time.
        invokeOnReceive(this, context, intent);
    }

    /**
     * Filled once per instance by the bootstrapInit site and handed back unchanged by
     * $$robo$getData; transient, so it is left out of serialization.
     */
    public transient Object __robo_data__;

    public PhoneWindowManager$17() {
        super();
        $$robo$init();
    }

    protected void $$robo$init() {
        // Guarded by null so repeated $$robo$init calls do not invoke the init site twice for one
        // instance.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked on first use with the name "__constructor__", the type
     * (PhoneWindowManager$17, PhoneWindowManager)void, cell 2's handle and the int 0 as bootstrap
     * arguments.
     */
    private static void invokeConstructor(PhoneWindowManager$17 receiver, PhoneWindowManager outer) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(0);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(0,
                        MemoizedConstantSite.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                MethodType.methodType(void.class, PhoneWindowManager$17.class, PhoneWindowManager.class),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Caching the error means each later construction fails with the same LinkageError
                // instead of retrying the link.
                site = MemoizedConstantSite.memoize(0, null, error);
            }
        }
        // Any throwable from the target, checked or not, is rethrown unchanged by sneakyThrow
        // rather than wrapped.
        try {
            ((CallSite) site.get()).getTarget().invokeExact(receiver, outer);
        } catch (Throwable t) {
            throw MemoizedConstantSite.sneakyThrow(t);
        }
    }

    /**
     * Cell 1 holds the five-parameter bootstrap used by both the constructor and onReceive sites.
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
                // Reflective failures are cached as LinkageErrors, so get() is the single place
                // failures surface.
                handle = MemoizedConstantSite.memoize(1, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    private static MethodHandle constructorHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(2);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(void.class, PhoneWindowManager.class);
                // findSpecial adds the receiver type, so this handle is (PhoneWindowManager$17,
                // PhoneWindowManager)void, the exact type the cell 0 site checks.
                handle = MemoizedConstantSite.memoize(2,
                        MethodHandles.lookup().findSpecial(PhoneWindowManager$17.class,
                                "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_17$__constructor__", type,
                                PhoneWindowManager$17.class),
                        null);
            } catch (ReflectiveOperationException e) {
                handle = MemoizedConstantSite.memoize(2, null, MemoizedConstantSite.linkageError(e));
            } catch (LinkageError e) {
                handle = MemoizedConstantSite.memoize(2, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Links cell 3 with the name "onReceive" and the type (PhoneWindowManager$17, Context,
     * Intent)void, passing cell 4's handle to the private body.
     */
    private static void invokeOnReceive(PhoneWindowManager$17 receiver, Context context, Intent intent) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(3);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(3,
                        MemoizedConstantSite.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "onReceive",
                                MethodType.methodType(void.class, PhoneWindowManager$17.class, Context.class, Intent.class),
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

    private static MethodHandle onReceiveHandle() {
        MemoizedConstantSite handle = MemoizedConstantSite.cells.get(4);
        if (handle == null) {
            try {
                MethodType type = MethodType.methodType(void.class, Context.class, Intent.class);
                handle = MemoizedConstantSite.memoize(4,
                        MethodHandles.lookup().findSpecial(PhoneWindowManager$17.class,
                                "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_17$onReceive", type,
                                PhoneWindowManager$17.class),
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
     * Uses the three-parameter bootstrapInit from cell 6; only the lookup, "initializing" and
     * (PhoneWindowManager$17)Object are passed.
     */
    private static Object invokeInit(PhoneWindowManager$17 receiver) {
        MemoizedConstantSite site = MemoizedConstantSite.cells.get(5);
        if (site == null) {
            try {
                site = MemoizedConstantSite.memoize(5,
                        MemoizedConstantSite.linkCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                MethodType.methodType(Object.class, PhoneWindowManager$17.class)),
                        null);
            } catch (LinkageError error) {
                site = MemoizedConstantSite.memoize(5, null, error);
            }
        }
        try {
            // A null result leaves __robo_data__ null, so the next $$robo$init call reaches this
            // site again.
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
         * Seven cells, indexes 0 to 6, each written at most once by memoize.
         */
        static final AtomicReferenceArray<MemoizedConstantSite> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        MemoizedConstantSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static MemoizedConstantSite memoize(int cell, Object value, LinkageError error) {
            // Only the first compareAndSet on a null slot succeeds; a racing caller gets the
            // already stored entry back, whether value or error.
            cells.compareAndSet(cell, null, new MemoizedConstantSite(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored LinkageError on every call if linking failed; otherwise returns the
         * linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object linkCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType given to the bootstrap; a call site whose target
                // has a different type is refused before invokeExact could fail later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables become BootstrapMethodError, a LinkageError, which the
                // callers catch and cache.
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
         * Example: an IllegalAccessException with no cause becomes an IllegalAccessError with its
         * message and that exception as cause; a LinkageError cause is returned directly.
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
