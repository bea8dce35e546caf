/*
 * Reacts to number-picker value changes by comparing them against the delegate's minute-spinner
 * range, routing construction and onValueChange through Robolectric invokedynamic call sites. Each
 * public entry point calls a static relay. The relay links, once per index in the CallSiteLinkage
 * cells, a CallSite built by InvokeDynamicSupport around a findSpecial handle on a private body,
 * then invokes it exactly. The body detects a wrap from max to min or min to max and moves the
 * hour spinner one step that way. In 12-hour view it flips AM/PM when the hour reaches 12 going up
 * or 11 going down, and it always calls onTimeChanged last. Init-site data lives in __robo_data__.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerClockDelegate$2 implements NumberPicker.OnValueChangeListener, ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site and returned by $$robo$getData.
     */
    public transient Object __robo_data__;
    TimePickerClockDelegate this$0;

    /**
     * Stores the delegate first, then links and runs init, then the constructor site whose target
     * body is empty.
     */
    TimePickerClockDelegate$2(TimePickerClockDelegate delegate) {
        this$0 = delegate;
        $$robo$init();
        constructorSite( this, delegate);
    }

    public TimePickerClockDelegate$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite( this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0: the first call builds the __constructor__ site via bootstrapHandle, passing
     * constructorHandle and 0 as extra bootstrap arguments; later calls reuse the cached entry.
     */
    private static void constructorSite(TimePickerClockDelegate$2 listener, TimePickerClockDelegate delegate) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError err) {
                // Caching the error makes the same LinkageError resurface from linked.get() on
                // every later construction instead of re-running the bootstrap.
                linked = CallSiteLinkage.keep( 0, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, delegate);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 1);
        if (linked == null) {
            try {
                // Looked up with the (Lookup, String, MethodType, MethodHandle, int) signature
                // from bootstrapType; a NoSuchMethodException here becomes NoSuchMethodError and
                // is cached in cell 1.
                linked = CallSiteLinkage.keep( 1, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep( 1, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {TimePickerClockDelegate$2.class, TimePickerClockDelegate.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 2);
        if (linked == null) {
            try {
                // The private body is (TimePickerClockDelegate)void, and findSpecial prepends the
                // receiver to give (TimePickerClockDelegate$2, TimePickerClockDelegate)void. That
                // is exactly constructorType, which site() requires of the CallSite target.
                linked = CallSiteLinkage.keep( 2, MethodHandles.lookup().findSpecial( TimePickerClockDelegate$2.class, "$$robo$$android_widget_TimePickerClockDelegate_2$__constructor__", constructorImplType(), TimePickerClockDelegate$2.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep( 2, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 2, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {TimePickerClockDelegate.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private void __constructor__(TimePickerClockDelegate delegate) {
        $$robo$$android_widget_TimePickerClockDelegate_2$__constructor__(delegate);
    }

    private void $$robo$$android_widget_TimePickerClockDelegate_2$__constructor__(TimePickerClockDelegate delegate) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Goes through the cached call site in cell 3, whose target ends at the private body
        // below.
        onValueChangeSite(this, picker, oldVal, newVal);
    }

    private static void onValueChangeSite(TimePickerClockDelegate$2 listener, NumberPicker picker, int oldVal, int newVal) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 3);
        if (linked == null) {
            try {
                // Reuses the shared bootstrap handle from cell 1 and the body handle from cell 4;
                // the call type (TimePickerClockDelegate$2, NumberPicker, int, int)void must equal
                // the target type or site() throws.
                linked = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "onValueChange", onValueChangeType(), onValueChangeHandle(), 0), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 3, null, err);
            }
        }
        // invokeExact needs these static argument types to match onValueChangeType exactly, which
        // site() has already checked against the target.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, picker, oldVal, newVal);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType onValueChangeType() {
        Class<?>[] parameters = {TimePickerClockDelegate$2.class, NumberPicker.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onValueChangeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 4, MethodHandles.lookup().findSpecial( TimePickerClockDelegate$2.class, "$$robo$$android_widget_TimePickerClockDelegate_2$onValueChange", onValueChangeImplType(), TimePickerClockDelegate$2.class), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep( 4, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 4, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onValueChangeImplType() {
        Class<?>[] parameters = {NumberPicker.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private final void $$robo$$android_widget_TimePickerClockDelegate_2$onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Updates input state before any carry, so the hour change below is applied on top of it.
        this.this$0.updateInputState();
        // The wrap tests compare against the spinner's current bounds, such as 0 and 59, rather
        // than fixed numbers.
        int minValue = this.this$0.mMinuteSpinner.getMinValue();
        int maxValue = this.this$0.mMinuteSpinner.getMaxValue();
        // Minute wrap-around carries into the hour spinner
        if (oldVal == maxValue && newVal == minValue) {
            // Forward wrap example: hour spinner at 11 and minutes going from 59 to 0 give newHour
            // 12. In 12-hour view this flips mIsAm and refreshes the AM/PM control before the hour
            // is set.
            int newHour = this.this$0.mHourSpinner.getValue() + 1;
            if (!this.this$0.is24HourView()) {
                // Only the step that lands on 12 flips AM/PM; landing on any other hour just moves
                // the hour.
                if (12 == newHour) {
                    this.this$0.mIsAm = !this.this$0.mIsAm;
                    this.this$0.updateAmPmControl();
                }
            }
            // setValue receives the raw incremented hour; any clamping or wrapping of it is left
            // to the hour spinner.
            this.this$0.mHourSpinner.setValue( newHour);
        } else if (oldVal == minValue && newVal == maxValue) {
            // Backward wrap example: hour 12 and minutes going from 0 to 59 give newHour 11 and
            // flip mIsAm; from hour 5 the result is 4 with no flip.
            int newHour = this.this$0.mHourSpinner.getValue() - 1;
            if (!this.this$0.is24HourView()) {
                if (11 == newHour) {
                    this.this$0.mIsAm = !this.this$0.mIsAm;
                    this.this$0.updateAmPmControl();
                }
            }
            this.this$0.mHourSpinner.setValue( newHour);
        }
        // Called for every change, including ordinary minute steps that match neither wrap test.
        this.this$0.onTimeChanged();
    }

    /**
     * Cell 5 caches the init site that bootstrapInit builds from a lookup, the name initializing
     * and the type (TimePickerClockDelegate$2)Object; its target's result becomes the instance
     * data.
     */
    private static Object initSite(TimePickerClockDelegate$2 listener) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 5, CallSiteLinkage.site( initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 5, null, err);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(listener);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6 holds the bootstrapInit handle; lookup failures are cached as LinkageErrors in the
     * same way as the other handles.
     */
    private static MethodHandle initBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 6, MethodHandles.lookup().findStatic( InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                linked = CallSiteLinkage.keep( 6, null, CallSiteLinkage.failure(cause));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 6, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {TimePickerClockDelegate$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell per index; a failed link is cached as its error
    private static final class CallSiteLinkage {
        /**
         * Array length 7 matches indices 0 to 6 used by the relays; an empty cell means that link
         * has not been attempted yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

         CallSiteLinkage( Object bootstrapped,  LinkageError failure) {
            this.value = bootstrapped;
            this.error = failure;
        }

         /**
          * Only the first entry stored for an index survives. A racing thread's entry is discarded
          * and both get the winner from cells.get, so success or failure is decided once per
          * index.
          */
         static CallSiteLinkage keep( int index,  Object bootstrapped,  LinkageError failure) {
            cells.compareAndSet( index, null, new CallSiteLinkage( bootstrapped, failure));
            return cells.get( index);
        }

         /**
          * A cached failure is thrown again on each call, so a failed link is never retried.
          */
         Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

         /**
          * Invokes the bootstrap with the relay's arguments and accepts only a CallSite whose
          * target type equals args[2]. Errors pass through; other throwables become
          * BootstrapMethodError.
          */
         static Object site( MethodHandle bootstrap,  Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments( args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals( args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch ( Error e) {
                throw e;
            } catch ( Throwable cause) {
                throw new BootstrapMethodError( cause);
            }
        }

         static Object constant( MethodHandle bootstrap,  Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType( 0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class<?>) args[2]).invoke( bootstrap.invokeWithArguments( args));
            } catch ( Error e) {
                throw e;
            } catch ( Throwable cause) {
                throw new BootstrapMethodError( cause);
            }
        }

         /**
          * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
          * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
          * NoSuchMethodError and NoSuchFieldError, and anything else to
          * IncompatibleClassChangeError.
          */
         static LinkageError failure( ReflectiveOperationException cause) {
            Throwable inner = cause.getCause();
            if (inner instanceof LinkageError) {
                return (LinkageError) inner;
            }
            LinkageError failure = new IncompatibleClassChangeError( cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError( cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError( cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError( cause.getMessage());
            }
            // Attaches the inner cause if there is one, else the reflective exception, so the
            // stack trace of the first failure is kept.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

         // Rethrows any throwable without wrapping it
         static <T extends Throwable> RuntimeException pass( Throwable error) throws T {
            throw (T) error;
        }
    }
}
