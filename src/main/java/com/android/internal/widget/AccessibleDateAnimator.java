/*
 * Keeps a date in milliseconds and, for window-state-changed accessibility events, replaces the
 * event text with that date, formatted with weekday, date and year; every other event type goes to
 * ViewAnimator. The constructor, setDateMillis and dispatchPopulateAccessibilityEvent do not run
 * their bodies directly. Each one calls a static helper that links a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a non-virtual handle to the matching private $$robo$$
 * method, and then invokes the site's target. Sites, handles and link errors are cached in the
 * nine slots of Linkage.cells, so each is linked on first use and reused afterwards.
 */
package com.android.internal.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ViewAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Simple ViewAnimator that asserts what the current date is to a
 * {@link android.view.accessibility.AccessibilityEvent}.
 */
public class AccessibleDateAnimator extends ViewAnimator implements ShadowedObject {
    /**
     * Per-instance object returned by the initializing call site. $$robo$init fills it during
     * construction and $$robo$getData hands it out; being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /** Date in milliseconds since the epoch */
    private long mDateMillis;

    /**
     * Empty because the public constructor has already run the ViewAnimator constructor; this is
     * the body that cell 0's call site targets.
     */
    private void $$robo$$com_android_internal_widget_AccessibleDateAnimator$__constructor__(Context context, AttributeSet attrs) {}

    /**
     * Real setter body, reached through call site cell 3 and handle cell 4. The value is stored
     * unchecked, so negative times are accepted.
     */
    private final void $$robo$$com_android_internal_widget_AccessibleDateAnimator$setDateMillis(long dateMillis) {
        mDateMillis = dateMillis;
    }

    /**
     * Real dispatch body, reached through cell 5. For a window-state change it clears any text
     * already in the event, so the formatted date is the only entry. It then returns true without
     * calling super, so the superclass adds nothing of its own for that event.
     */
    private final boolean $$robo$$com_android_internal_widget_AccessibleDateAnimator$dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.getText().clear();
            // The wording and order of the resulting string come from DateUtils and the context's
            // locale.
            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_WEEKDAY;
            final String dateString = DateUtils.formatDateTime(getContext(), mDateMillis, flags);
            event.getText().add(dateString);
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * Forwards to the $$robo$$ body; the routed constructor path links that body directly and does
     * not pass through here.
     */
    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$com_android_internal_widget_AccessibleDateAnimator$__constructor__(context, attrs);
    }

    /**
     * Order matters: Java requires super first, then $$robo$init fills __robo_data__, and only
     * then is the constructor body dispatched through its call site.
     */
    public AccessibleDateAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        $$robo$init();
        invokeConstructor(this, context, attrs);
    }

    public void setDateMillis(long dateMillis) {
        invokeSetDateMillis(this, dateMillis);
    }

    /**
     * The flag comes from the call site's target, which site() has checked to take
     * (AccessibleDateAnimator, AccessibilityEvent) and return boolean.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return invokeDispatchPopulateAccessibilityEvent(this, event);
    }

    /**
     * Runs the initializing call only while the field is null, so repeated calls keep the first
     * value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)  __robo_data__ = invokeInitializing(this);

    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0. On first use, Linkage.site runs the bootstrap with the lookup, the name
     * "__constructor__", the expected site type, the body's handle and a trailing 0. A
     * LinkageError from that step is stored in the cell, so every later construction rethrows the
     * same error instead of retrying.
     */
    private static void invokeConstructor(AccessibleDateAnimator self, Context context, AttributeSet attrs) {
        Linkage linkage;
        linkage = Linkage.cells.get(0);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the static types (AccessibleDateAnimator, Context, AttributeSet) with
        // a void result to match the target exactly, which site() checked against constructorType.
        // pass rethrows whatever the body throws without wrapping it.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self, context, attrs);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all three method sites. failure turns a
     * reflective exception into a LinkageError, so get() then throws that Error here and on every
     * later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(1);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches what site passes after the handle: lookup, name, site type, implementation handle
     * and an int, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    /**
     * The receiver comes first because the helpers pass self explicitly. constructorImplType
     * leaves it out because findSpecial prepends the receiver, giving the same shape.
     */
    private static MethodType constructorType() {
        Class<?>[] clsArray = new Class<?>[]{AccessibleDateAnimator.class, Context.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Cell 2. findSpecial with this class as caller yields a non-virtual handle to the private
     * body, which the class's own lookup may access.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(2);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccessibleDateAnimator.class, "$$robo$$com_android_internal_widget_AccessibleDateAnimator$__constructor__", constructorImplType(), AccessibleDateAnimator.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] clsArray = new Class<?>[]{Context.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Same pattern on cells 3 and 4. The long stays primitive, so the site type must say long, not
     * Long.
     */
    private static void invokeSetDateMillis(AccessibleDateAnimator self, long dateMillis) {
        Linkage linkage;
        linkage = Linkage.cells.get(3);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDateMillis", setDateMillisType(), setDateMillisHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self, dateMillis);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType setDateMillisType() {
        Class<?>[] clsArray = new Class<?>[]{AccessibleDateAnimator.class, Long.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    private static MethodHandle setDateMillisHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccessibleDateAnimator.class, "$$robo$$com_android_internal_widget_AccessibleDateAnimator$setDateMillis", setDateMillisImplType(), AccessibleDateAnimator.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType setDateMillisImplType() {
        Class<?>[] clsArray = new Class<?>[]{Long.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Cells 5 and 6. The cast to primitive boolean gives invokeExact the return type declared by
     * dispatchPopulateAccessibilityEventType; a Boolean cast would fail with
     * WrongMethodTypeException.
     */
    private static boolean invokeDispatchPopulateAccessibilityEvent(AccessibleDateAnimator self, AccessibilityEvent event) {
        Linkage linkage;
        linkage = Linkage.cells.get(5);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "dispatchPopulateAccessibilityEvent", dispatchPopulateAccessibilityEventType(), dispatchPopulateAccessibilityEventHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(self, event);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType dispatchPopulateAccessibilityEventType() {
        Class<?>[] clsArray = new Class<?>[]{AccessibleDateAnimator.class, AccessibilityEvent.class};
        return MethodType.methodType(Boolean.TYPE, clsArray);
    }

    private static MethodHandle dispatchPopulateAccessibilityEventHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(6);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(AccessibleDateAnimator.class, "$$robo$$com_android_internal_widget_AccessibleDateAnimator$dispatchPopulateAccessibilityEvent", dispatchPopulateAccessibilityEventImplType(), AccessibleDateAnimator.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType dispatchPopulateAccessibilityEventImplType() {
        Class<?>[] clsArray = new Class<?>[]{AccessibilityEvent.class};
        return MethodType.methodType(Boolean.TYPE, clsArray);
    }

    /**
     * Cell 7 is linked by bootstrapInit with only lookup, name and type, and no implementation
     * handle. The object its target returns for self becomes __robo_data__.
     */
    private static Object invokeInitializing(AccessibleDateAnimator self) {
        Linkage linkage;
        linkage = Linkage.cells.get(7);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return ((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(8);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] clsArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArray = new Class<?>[]{AccessibleDateAnimator.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /** Lazily linked call sites and method handles, cached once per cell. */
    private static final class Linkage {
        /**
         * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * setDateMillis, 5 and 6 dispatch, 7 initializing site, 8 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Every entry stored here sets exactly one of value and error; get() relies on that to
         * either return or throw.
         */
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(9);
        }

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs only into an empty slot. A thread that lost the race gets the
         * winner's entry back, so all callers share one result even if linking ran twice.
         */
        static Linkage keep(int i, Object object, LinkageError linkageError) {
            cells.compareAndSet(i, null, new Linkage(object, linkageError));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null)  {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals the MethodType at
         * argument index 2. Otherwise ClassCastException or WrongMethodTypeException is thrown,
         * and the Throwable branch wraps it in BootstrapMethodError; Errors from the bootstrap
         * pass through unchanged. Since BootstrapMethodError is a LinkageError, callers cache it.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite)  {
                    if (((CallSite)object).getTarget().type().equals(objectArray[2]))  {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class)  {
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * picks the error, with IncompatibleClassChangeError as the default; for example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (!(reflectiveOperationException.getCause() instanceof LinkageError))  {
                linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException)  {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException)  {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException)  {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                Throwable throwable = reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException;
                linkageError.initCause(throwable);
                return linkageError;
            }
            return (LinkageError)reflectiveOperationException.getCause();
        }

        /**
         * T is inferred as an unchecked type at each call, so checked throwables escape unwrapped.
         * The method never returns; its return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
