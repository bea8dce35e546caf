/*
 * Relays number-picker value changes to a TimePickerClockDelegate through Robolectric's
 * invokedynamic support rather than calling the handler body directly. The constructor and
 * onValueChange each call a static relay. The relay lazily builds a CallSite from an
 * InvokeDynamicSupport bootstrap handle and a findSpecial handle on the matching private body,
 * caches it in the shared CallSiteLinkage cells, and then invokes its target exactly. The handler
 * body refreshes input state and toggles AM/PM when a 12-hour value steps between 11 and 12. It
 * always ends by calling onTimeChanged. Per-instance data comes from a separate init call site and
 * is stored in __robo_data__.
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

public class TimePickerClockDelegate$1 implements NumberPicker.OnValueChangeListener, ShadowedObject {
    /**
     * Holds whatever the init call site returned; $$robo$init fills it only while it is still
     * null, so later init calls keep the first value.
     */
    public transient Object __robo_data__;
    /**
     * Outer delegate whose spinners, AM/PM flag and callbacks the handler uses; only the
     * one-argument constructor assigns it.
     */
    TimePickerClockDelegate this$0;

    /**
     * Assigns the delegate before running init and then the constructor call site, so the delegate
     * is already in place when the linked constructor body runs.
     */
    TimePickerClockDelegate$1(TimePickerClockDelegate delegate) {
        this$0 = delegate;
        $$robo$init();
        constructorSite( this, delegate);
    }

    public TimePickerClockDelegate$1() {
        $$robo$init();
    }

    /**
     * The null guard makes repeated calls link and store the init data only once per instance.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite( this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site. On first use it asks the bootstrap handle for a
     * CallSite named __constructor__ of type (TimePickerClockDelegate$1,
     * TimePickerClockDelegate)void, passing the private body handle and the int 0 as extra
     * bootstrap arguments.
     */
    private static void constructorSite(TimePickerClockDelegate$1 listener, TimePickerClockDelegate delegate) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 0, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError err) {
                // A link failure is stored rather than thrown here, so linked.get() below throws
                // it now and on every later call without retrying the bootstrap.
                linked = CallSiteLinkage.keep( 0, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, delegate);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so checked exceptions from the target escape
            // without wrapping; pass itself never returns.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle that the constructor and
     * onValueChange sites share; a reflective lookup failure is turned into the matching
     * LinkageError by failure().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 1);
        if (linked == null) {
            try {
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
        // Parameter order must match the argument list handed to site(): lookup, name, call type,
        // target handle, then the int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {TimePickerClockDelegate$1.class, TimePickerClockDelegate.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as special caller binds the private body without virtual
     * dispatch and prepends the receiver. The (TimePickerClockDelegate)void body therefore becomes
     * (TimePickerClockDelegate$1, TimePickerClockDelegate)void, which matches constructorType.
     */
    private static MethodHandle constructorHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 2, MethodHandles.lookup().findSpecial( TimePickerClockDelegate$1.class, "$$robo$$android_widget_TimePickerClockDelegate_1$__constructor__", constructorImplType(), TimePickerClockDelegate$1.class), null);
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
        $$robo$$android_widget_TimePickerClockDelegate_1$__constructor__(delegate);
    }

    /**
     * Empty body, so the linked constructor target adds no work beyond what the Java constructor
     * already did.
     */
    private void $$robo$$android_widget_TimePickerClockDelegate_1$__constructor__(TimePickerClockDelegate delegate) {
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        onValueChangeSite(this, picker, oldVal, newVal);
    }

    /**
     * Cells 3 and 4 hold the call site and private-body handle for onValueChange. Linking follows
     * the constructor relay, with target type (TimePickerClockDelegate$1, NumberPicker, int,
     * int)void.
     */
    private static void onValueChangeSite(TimePickerClockDelegate$1 listener, NumberPicker picker, int oldVal, int newVal) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 3, CallSiteLinkage.site( bootstrapHandle(), MethodHandles.lookup(), "onValueChange", onValueChangeType(), onValueChangeHandle(), 0), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep( 3, null, err);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, picker, oldVal, newVal);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType onValueChangeType() {
        Class<?>[] parameters = {TimePickerClockDelegate$1.class, NumberPicker.class, Integer.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle onValueChangeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep( 4, MethodHandles.lookup().findSpecial( TimePickerClockDelegate$1.class, "$$robo$$android_widget_TimePickerClockDelegate_1$onValueChange", onValueChangeImplType(), TimePickerClockDelegate$1.class), null);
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

    private final void $$robo$$android_widget_TimePickerClockDelegate_1$onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Input state is refreshed before any AM/PM change, so the delegate sees the new spinner
        // value first.
        this.this$0.updateInputState();
        // In 24-hour view the AM/PM flag is never touched, since both tests sit inside this
        // branch.
        if (!this.this$0.is24HourView()) {
            // Crossing between 11 and 12 flips AM/PM
            if ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11)) {
                // Example: a step from 12 down to 11 also inverts mIsAm, and updateAmPmControl
                // redraws the control to match; a step from 10 to 11 matches neither test.
                this.this$0.mIsAm = !this.this$0.mIsAm;
                this.this$0.updateAmPmControl();
            }
        }
        // Runs after every change, whether or not AM/PM flipped.
        this.this$0.onTimeChanged();
    }

    /**
     * Cells 5 and 6 link the init site. The bootstrapInit handle takes only lookup, name and type,
     * and the resulting target maps this instance to the Object kept in __robo_data__.
     */
    private static Object initSite(TimePickerClockDelegate$1 listener) {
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
        Class<?>[] parameters = {TimePickerClockDelegate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, one cell per index; a failed link is cached as its error
    private static final class CallSiteLinkage {
        /**
         * Seven cells, one for each index 0 through 6 used by the relays above; a cell stays null
         * until its first link attempt.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

         CallSiteLinkage( Object bootstrapped,  LinkageError failure) {
            this.value = bootstrapped;
            this.error = failure;
        }

         /**
          * compareAndSet installs the new entry only if the cell is still null. When two threads
          * link at once, the loser's result is dropped and both return the winning entry, so every
          * caller shares one linkage.
          */
         static CallSiteLinkage keep( int index,  Object bootstrapped,  LinkageError failure) {
            cells.compareAndSet( index, null, new CallSiteLinkage( bootstrapped, failure));
            return cells.get( index);
        }

         /**
          * Returns the linked value, or throws the stored error on every call once linking has
          * failed.
          */
         Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

         /**
          * args[2] is the call type passed by the relay, so a bootstrap returning a CallSite of
          * another type is rejected with WrongMethodTypeException. Errors propagate as they are,
          * and any other throwable is wrapped in BootstrapMethodError.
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
          * Prefers an existing LinkageError cause. Otherwise it starts from
          * IncompatibleClassChangeError and replaces it according to the exception type; for
          * example, a NoSuchMethodException from findSpecial becomes NoSuchMethodError.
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
            // The new error's cause is the reflective exception's own cause when present, else the
            // exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

         // Rethrows any throwable without wrapping it
         static <T extends Throwable> RuntimeException pass( Throwable error) throws T {
            throw (T) error;
        }
    }
}
