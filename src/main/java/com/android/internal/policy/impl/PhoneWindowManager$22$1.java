/*
 * A progress dialog whose constructor body and six input-dispatch overrides (key, key shortcut,
 * touch, trackball, generic motion, accessibility population) are not run directly but go through
 * java.lang.invoke call sites produced by Robolectric's InvokeDynamicSupport bootstrap methods.
 * Each public override calls a static *Site helper, which links a CallSite on first use and
 * invokes its target with the receiver and the event. Each site is built from a bootstrap handle
 * plus a findSpecial handle to a private implementation, and the private implementations all
 * return true. The nested Linkage class caches every linked handle, call site or link failure in a
 * fixed slot, so linking happens once per slot and later calls reuse that result.
 */
package com.android.internal.policy.impl;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The per-instance data lives in __robo_data__ and is exposed through $$robo$getData, which is
 * what the ShadowedObject interface asks for.
 */
public class PhoneWindowManager$22$1 extends ProgressDialog implements ShadowedObject {
    /**
     * Holds whatever the init call site returned; it is null until $$robo$init runs, so
     * $$robo$getData returns null if reached from inside the ProgressDialog constructor.
     */
    public transient Object __robo_data__;
    PhoneWindowManager$22 owner;
    
    /**
     * Target of the constructor call site, found by name in constructorHandle; its parameters must
     * stay in step with constructorImplType.
     */
    private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$__constructor__(PhoneWindowManager$22 owner, Context context, int themeResId) {
    }
    
    /**
     * Implementations like this one are bound through findSpecial handles, so renaming one or
     * changing its signature breaks the lookup in its matching *Handle method.
     */
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchKeyEvent(KeyEvent event) {
        return true;
    }
    
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchKeyShortcutEvent(KeyEvent event) {
        return true;
    }
    
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchTouchEvent(MotionEvent event) {
        return true;
    }
    
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchTrackballEvent(MotionEvent event) {
        return true;
    }
    
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchGenericMotionEvent(MotionEvent event) {
        return true;
    }
    
    private final boolean $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return true;
    }
    
    /**
     * Calls the same private implementation directly, without going through a call site.
     */
    private void __constructor__(PhoneWindowManager$22 owner, Context context, int themeResId) {
        $$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$__constructor__(owner, context, themeResId);
    }
    
    PhoneWindowManager$22$1(final PhoneWindowManager$22 owner, Context context, int themeResId) {
        // Java needs super first; owner is assigned before $$robo$init and the constructor site
        // run, so both see the field already set.
        super(context, themeResId);
        this.owner = owner;
        $$robo$init();
        constructorSite(this, owner, context, themeResId);
    }
    
    
    /**
     * Like the overrides below it, this one forwards to a static site helper, and the result comes
     * from whatever target the bootstrap bound, not from Dialog's own dispatch.
     */
    @Override
	public  boolean dispatchKeyEvent(KeyEvent event) {
        return dispatchKeyEventSite(this, event);
    }

    
    @Override
	public  boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return dispatchKeyShortcutEventSite(this, event);
    }

    
    @Override
	public  boolean dispatchTouchEvent(MotionEvent event) {
        return dispatchTouchEventSite(this, event);
    }

    
    @Override
	public  boolean dispatchTrackballEvent(MotionEvent event) {
        return dispatchTrackballEventSite(this, event);
    }

    
    @Override
	public  boolean dispatchGenericMotionEvent(MotionEvent event) {
        return dispatchGenericMotionEventSite(this, event);
    }

    
    @Override
	public  boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return dispatchPopulateAccessibilityEventSite(this, event);
    }

    protected void $$robo$init() {
        // The null check means a second call keeps the first value, so initSite is invoked at most
        // once per instance through this method.
        if (__robo_data__ == null) __robo_data__ = initSite(this);
    }
    @Override public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor CallSite; its type is (PhoneWindowManager$22$1,
     * PhoneWindowManager$22, Context, int)void, the receiver followed by the implementation's
     * parameters.
     */
    private static void constructorSite(PhoneWindowManager$22$1 instance, PhoneWindowManager$22 owner, Context context, int themeResId) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If bootstrapHandle() or constructorHandle() rethrows a cached failure, it is a
                // LinkageError, so it is caught here and also stored in slot 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // linked.get() throws a stored LinkageError, so a failed link fails again in the same way
        // on every later construction.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, owner, context, themeResId);
        } catch (Throwable t) {
            // invokeExact declares Throwable; pass rethrows the original exception unwrapped, so
            // callers see exactly what the target threw.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 is shared by all six dispatch sites and the constructor site, so the bootstrap method
     * is looked up only once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup uses bootstrapType; if InvokeDynamicSupport.bootstrap has another
                // signature, findStatic fails and the mapped error stays in slot 1.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match the argument list passed to site: lookup, name, site type, target handle and
     * the int flag, which is 0 at every site here.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * The receiver type comes first, because the findSpecial handle to an instance method takes
     * the instance as its leading argument.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, PhoneWindowManager$22$1.class, PhoneWindowManager$22.class, Context.class, int.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch; the handle's type is constructorImplType with the
                // receiver prepended, matching constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$__constructor__", constructorImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list must equal that of the private constructor implementation, or findSpecial
     * reports NoSuchMethodException.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, PhoneWindowManager$22.class, Context.class, int.class);
    }

    /**
     * Slots 3 and 4 hold this site and its handle; the other dispatch sites follow the same
     * even/odd pairing up to slots 13 and 14.
     */
    private static boolean dispatchKeyEventSite(PhoneWindowManager$22$1 instance, KeyEvent event) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The name passed here is the public method name, while the handle points at the
                // private implementation; both go to the bootstrap as arguments.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchKeyEvent", keyEventSiteType(), dispatchKeyEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast to boolean matches the boolean return type in keyEventSiteType; invokeExact
            // fails if the cast or argument types differ from the site type.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by the key and key-shortcut sites, since both take a KeyEvent and return boolean.
     */
    private static MethodType keyEventSiteType() {
        return MethodType.methodType(boolean.class, PhoneWindowManager$22$1.class, KeyEvent.class);
    }

    /**
     * Slot 4 caches the handle; failures to find the method become LinkageErrors through
     * Linkage.failure.
     */
    private static MethodHandle dispatchKeyEventHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchKeyEvent", keyEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Also used for the shortcut handle; it lacks the receiver, which findSpecial adds.
     */
    private static MethodType keyEventImplType() {
        return MethodType.methodType(boolean.class, KeyEvent.class);
    }

    /**
     * Uses slots 5 and 6 and reuses the KeyEvent site type.
     */
    private static boolean dispatchKeyShortcutEventSite(PhoneWindowManager$22$1 instance, KeyEvent event) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchKeyShortcutEvent", keyEventSiteType(), dispatchKeyShortcutEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 6 holds the handle to the private shortcut implementation.
     */
    private static MethodHandle dispatchKeyShortcutEventHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchKeyShortcutEvent", keyEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slots 7 and 8 belong to touch dispatch.
     */
    private static boolean dispatchTouchEventSite(PhoneWindowManager$22$1 instance, MotionEvent event) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchTouchEvent", motionEventSiteType(), dispatchTouchEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Shared by the touch, trackball and generic-motion sites, which all take a MotionEvent.
     */
    private static MethodType motionEventSiteType() {
        return MethodType.methodType(boolean.class, PhoneWindowManager$22$1.class, MotionEvent.class);
    }

    /**
     * Slot 8 holds the handle to the private touch implementation.
     */
    private static MethodHandle dispatchTouchEventHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchTouchEvent", motionEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * MotionEvent-only signature for the three motion implementations.
     */
    private static MethodType motionEventImplType() {
        return MethodType.methodType(boolean.class, MotionEvent.class);
    }

    /**
     * Slots 9 and 10 belong to trackball dispatch.
     */
    private static boolean dispatchTrackballEventSite(PhoneWindowManager$22$1 instance, MotionEvent event) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchTrackballEvent", motionEventSiteType(), dispatchTrackballEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(9, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 10 holds the handle to the private trackball implementation.
     */
    private static MethodHandle dispatchTrackballEventHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchTrackballEvent", motionEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(10, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slots 11 and 12 belong to generic-motion dispatch.
     */
    private static boolean dispatchGenericMotionEventSite(PhoneWindowManager$22$1 instance, MotionEvent event) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchGenericMotionEvent", motionEventSiteType(), dispatchGenericMotionEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(11, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 12 holds the handle to the private generic-motion implementation.
     */
    private static MethodHandle dispatchGenericMotionEventHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchGenericMotionEvent", motionEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(12, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slots 13 and 14 belong to accessibility-event population.
     */
    private static boolean dispatchPopulateAccessibilityEventSite(PhoneWindowManager$22$1 instance, AccessibilityEvent event) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchPopulateAccessibilityEvent", accessibilityEventSiteType(), dispatchPopulateAccessibilityEventHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(13, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(instance, event);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * The receiver comes first, then AccessibilityEvent, returning boolean.
     */
    private static MethodType accessibilityEventSiteType() {
        return MethodType.methodType(boolean.class, PhoneWindowManager$22$1.class, AccessibilityEvent.class);
    }

    /**
     * Slot 14 holds the handle to the private accessibility implementation.
     */
    private static MethodHandle dispatchPopulateAccessibilityEventHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, MethodHandles.lookup().findSpecial(PhoneWindowManager$22$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_22_1$dispatchPopulateAccessibilityEvent", accessibilityEventImplType(), PhoneWindowManager$22$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(14, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(14, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType accessibilityEventImplType() {
        return MethodType.methodType(boolean.class, AccessibilityEvent.class);
    }

    /**
     * Slot 15 caches the init site; unlike the dispatch sites, it is linked with bootstrapInit and
     * only the lookup, name and type, with no target handle and no int flag.
     */
    private static Object initSite(PhoneWindowManager$22$1 instance) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                // site checks the target type against initSiteType, so the bound target must be
                // exactly (PhoneWindowManager$22$1)Object.
                linked = Linkage.keep(15, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(15, null, e);
            }
        }
        try {
            // The returned object becomes __robo_data__ in $$robo$init.
            return ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 16 is the last slot, which is why cells has length 17 (indexes 0 to 16).
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(16, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(16, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match the three arguments passed to site in initSite: lookup, name and site type.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The receiver type is the only parameter, and the result is stored as a plain Object.
     */
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, PhoneWindowManager$22$1.class);
    }

    // Keeps the first linked value or link failure for each slot
    private static final class Linkage {

        /**
         * Slot map: 0 to 2 constructor site, bootstrap and handle; 3 to 14 the six dispatch
         * site/handle pairs; 15 to 16 the init site and its bootstrap.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        /**
         * The linked MethodHandle or CallSite; it is null when error is set.
         */
        final Object value;
        /**
         * The failure recorded for this slot; when it is non-null, get throws it instead of
         * returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty slot, so when two threads link at once the
         * first stored result wins and both return it, even if this thread's own attempt differed.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is thrown again as the same error instance each time, rather than
         * retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            else return value;
        }

        /**
         * Checked bootstrap exceptions become BootstrapMethodError, while Errors, including
         * LinkageErrors, pass through unchanged, so callers only need to catch LinkageError to
         * cache the failure.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // The ClassCastException is not an Error, so the catch below wraps it in
                // BootstrapMethodError.
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // args[2] is the MethodType given by the caller, because site arguments run
                // lookup, name, type and then extras. A site whose target has another type is
                // rejected here, before invokeExact could fail later with a less clear error.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // WrongMethodTypeException from the type check lands here too and is wrapped in
                // the same way.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a bootstrap that must take a Lookup first and at least two parameters, then
         * passes its result through an identity handle for the class in args[2], so a result of
         * the wrong type fails and is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                else return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps lookup exceptions to their LinkageError counterparts so they can be cached and
         * rethrown like other link failures.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // An exception whose cause is already a LinkageError, such as an error raised while
            // loading a class during lookup, is returned as is.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            else {
                // IncompatibleClassChangeError is the fallback; the checks below override it for
                // access, missing-method and missing-field failures, for example
                // NoSuchMethodException becomes NoSuchMethodError with the same message.
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
                // The new error is chained to the deeper cause when there is one, otherwise to the
                // reflective exception itself.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast lets a checked Throwable escape without a throws clause; the
            // RuntimeException return type is never produced and only lets callers write throw
            // Linkage.pass(t).
            throw (T) throwable;
        }
    }
}
