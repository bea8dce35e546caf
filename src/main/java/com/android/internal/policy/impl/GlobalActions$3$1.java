/*
 * Implements a dialog click listener that returns at once when the user is the monkey test tool
 * and otherwise posts a GlobalActions$3$1$1 built from this listener to the outer GlobalActions
 * handler with a 500 ms delay. onClick, the one-argument constructor and instance initialization
 * do not run their bodies directly: each calls a static link method. That method resolves a
 * CallSite through a Robolectric InvokeDynamicSupport bootstrap on first use and then invokes the
 * site's target. Each link caches its resolved handle, site or failure in its own slot of the
 * shared Linkage.cells array, and later calls reuse that first outcome.
 */
package com.android.internal.policy.impl;

import android.app.ActivityManager;
import android.content.DialogInterface;

import org.robolectric.internal.bytecode.ShadowedObject;

public class GlobalActions$3$1 implements DialogInterface.OnClickListener, ShadowedObject
{

    /**
     * The enclosing GlobalActions$3, read in the click body to reach the handler of its own
     * enclosing GlobalActions through this$0.
     */
    GlobalActions$3 this$1;


    @Override()
    public void onClick(DialogInterface dialog, int which) {
        // The private body below runs only if the bootstrap returns a site whose target leads to
        // it; linkOnClick passes the bootstrap that body's handle.
        linkOnClick(this, dialog, which);
    }

    // Original click handling; reached through the linked call site.
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_3_1$onClick(DialogInterface dialog, int which) {
        // When the monkey is driving the device, the click is ignored and nothing is posted.
        if (ActivityManager.isUserAMonkey()) {
            return;
        }
        // The delayed task gets this listener, so through this$1 it can reach the same outer
        // objects; the click itself returns before the task runs.
        this$1.this$0.mHandler.postDelayed(new GlobalActions$3$1$1(this), 500L);
    }

    private void __constructor__(GlobalActions$3 action) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_3_1$__constructor__(action);
    }

    private void $$robo$$com_android_internal_policy_impl_GlobalActions_3_1$__constructor__(GlobalActions$3 action) {
    }

    /**
     * this$1 is assigned before initialization and linking, so the field is already set when any
     * linked target runs.
     */
    GlobalActions$3$1(GlobalActions$3 action) {
        this.this$1 = action;
        $$robo$init();
        linkConstructor(this, action);
    }

    /**
     * This constructor only sets up the data slot and leaves this$1 null.
     */
    public GlobalActions$3$1() {
        $$robo$init();
    }


    /**
     * Holds the object returned by the initializing link; being transient, it is left out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
    protected void $$robo$init() {
        // The null check makes initialization idempotent, so a second call from another
        // constructor path keeps the first object.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily resolved call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {

        /**
         * Seven slots, 0 to 6: 0 constructor site, 1 bootstrap handle, 2 constructor body handle,
         * 3 onClick site, 4 onClick body handle, 5 initializing site, 6 init bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet only fills an empty slot, so when two threads link at once both return
            // whichever Linkage was stored first.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A cached failure is rethrown on every use, so a slot that failed to link is never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                // Index 2 of the arguments is always the expected MethodType, so the site's target
                // must have exactly that type for the later invokeExact calls to match.
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class))
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity(((java.lang.Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException source) {
            // A LinkageError already carried as the cause is reused as it is instead of being
            // wrapped again.
            if (source.getCause() instanceof java.lang.LinkageError)
                return ((java.lang.LinkageError) source.getCause());
            // IncompatibleClassChangeError is the fallback, replaced by the matching subtype; for
            // example a NoSuchMethodException becomes a NoSuchMethodError with the same message.
            java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(source.getMessage());
            if (source instanceof java.lang.IllegalAccessException)
                result = new java.lang.IllegalAccessError(source.getMessage());
            if (source instanceof java.lang.NoSuchMethodException)
                result = new java.lang.NoSuchMethodError(source.getMessage());
            if (source instanceof java.lang.NoSuchFieldException)
                result = new java.lang.NoSuchFieldError(source.getMessage());
            // The cause is the source's own cause when it has one, otherwise the source exception
            // itself.
            result.initCause(source.getCause() == null ? source : source.getCause());
            return result;
        }

        /**
         * The unchecked cast lets any Throwable, checked or not, leave a method that declares
         * none; the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw ((T) (t));
        }

    }

    private static void linkConstructor(GlobalActions$3$1 instance, GlobalActions$3 action) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Only LinkageError is caught here, which covers errors thrown by site as well as
                // failures rethrown by bootstrapHandle or constructorHandle, so all of them are
                // cached in slot 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(0, null, le);
            }
        }
        // invokeExact requires the call types to match the target's type exactly; site already
        // checked that type against constructorType.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, action);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up InvokeDynamicSupport.bootstrap with a five-parameter type: lookup,
                // name, type, target handle and an int flag.
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException re) {
                linked = Linkage.keep(1, null, Linkage.failure(re));
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(1, null, le);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
    }

    private static java.lang.invoke.MethodType constructorType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { GlobalActions$3$1.class, GlobalActions$3.class });
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial on the private body adds the receiver as a leading parameter,
                // turning (GlobalActions$3)void into (GlobalActions$3$1, GlobalActions$3)void,
                // which is constructorType.
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(GlobalActions$3$1.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_3_1$__constructor__", constructorHandleType(), GlobalActions$3$1.class), null);
            } catch (java.lang.ReflectiveOperationException re) {
                linked = Linkage.keep(2, null, Linkage.failure(re));
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(2, null, le);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    private static java.lang.invoke.MethodType constructorHandleType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { GlobalActions$3.class });
    }

    private static void linkOnClick(GlobalActions$3$1 instance, android.content.DialogInterface dialog, int which) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same flow as linkConstructor, but with slot 3 and the onClick body handle from
                // slot 4.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(3, null, le);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, dialog, which);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType onClickType() {
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { GlobalActions$3$1.class, android.content.DialogInterface.class, int.class });
    }

    private static java.lang.invoke.MethodHandle onClickHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(GlobalActions$3$1.class, "$$robo$$com_android_internal_policy_impl_GlobalActions_3_1$onClick", onClickHandleType(), GlobalActions$3$1.class), null);
            } catch (java.lang.ReflectiveOperationException re) {
                linked = Linkage.keep(4, null, Linkage.failure(re));
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(4, null, le);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    private static java.lang.invoke.MethodType onClickHandleType() {
        // After findSpecial adds the receiver, this becomes (GlobalActions$3$1, DialogInterface,
        // int)void, equal to onClickType.
        return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[] { android.content.DialogInterface.class, int.class });
    }

    private static java.lang.Object linkInitializing(GlobalActions$3$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, so no target handle or flag
                // is passed; arguments[2] is still initializingType for the type check in site.
                linked = Linkage.keep(5, Linkage.site(initializingHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(5, null, le);
            }
        }
        try {
            // The target's result becomes __robo_data__, and each construction of this class goes
            // through this call.
            return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initializingHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Uses bootstrapInit instead of bootstrap, with the three-parameter type from
                // initBootstrapType.
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException re) {
                linked = Linkage.keep(6, null, Linkage.failure(re));
            } catch (java.lang.LinkageError le) {
                linked = Linkage.keep(6, null, le);
            }
        }
        return ((java.lang.invoke.MethodHandle) linked.get());
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class });
    }

    private static java.lang.invoke.MethodType initializingType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { GlobalActions$3$1.class });
    }
}
