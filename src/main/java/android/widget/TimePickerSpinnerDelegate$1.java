/*
 * Click listener whose onClick asks the enclosing TimePickerSpinnerDelegate to show item 0 and
 * then calls tryVibrate. The constructor, the click and the per-instance setup do not run their
 * bodies directly: each goes through a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap methods. Each route lazily looks up a bootstrap handle, a handle to the private body
 * and the resulting CallSite. Every result or LinkageError is cached in a fixed slot of
 * Linkage.cells, so later calls reuse the first stored result. What actually runs depends on the
 * target the bootstrap returns.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings("unchecked")
public class TimePickerSpinnerDelegate$1 implements View.OnClickListener, ShadowedObject {
    /**
     * Per-instance data returned by the init call site, set once by $$robo$init and exposed by
     * $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing delegate that the click body acts on; the no-argument constructor leaves it null.
     */
    TimePickerSpinnerDelegate this$0;

    /**
     * Runs only the per-instance setup; no constructor call site is invoked and this$0 stays null.
     */
    public TimePickerSpinnerDelegate$1() {
        $$robo$init();
    }
    /**
     * Empty body reached through the constructor call site, because the real constructor assigns
     * the field itself before calling the site.
     */
    private void $$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__(TimePickerSpinnerDelegate this$0) {
    }
    private void __constructor__(TimePickerSpinnerDelegate this$0) {
        $$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__(this$0);
    }

    /**
     * Order matters: this$0 is assigned first, then __robo_data__ is filled, and only then is the
     * constructor call site invoked, so whatever target the bootstrap installed sees both already
     * set.
     */
    TimePickerSpinnerDelegate$1(TimePickerSpinnerDelegate this$0) {
        this.this$0 = this$0;
        $$robo$init();
        callConstructor(this, this$0);
    }

    @Override
    public void onClick(View v) {
        // Goes through the click call site rather than the body; the first click on any instance
        // triggers the lookups for slots 1, 3 and 4.
        callOnClick(this, v);
    }
    /**
     * Click body: passes index 0 with both flags true to setCurrentItemShowing, then calls
     * tryVibrate; it runs only if the bootstrapped call site targets it.
     */
    private final void $$robo$$android_widget_TimePickerSpinnerDelegate_1$onClick(View v) {
        this.this$0.setCurrentItemShowing(0, true, true);
        this.this$0.tryVibrate();
    }

    protected void $$robo$init() {
        // The null check makes setup idempotent, so a repeated call keeps the existing data
        // instead of invoking the init site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the call site; a LinkageError while building it is cached too, so every later
     * construction rethrows that same error from get().
     */
    private static void callConstructor(TimePickerSpinnerDelegate$1 instance, TimePickerSpinnerDelegate delegate) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments follow bootstrapType in order: lookup, name, type, target handle
                // and the int 0.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call's static type (TimePickerSpinnerDelegate$1,
        // TimePickerSpinnerDelegate)void to equal the target type, which site already checked
        // against constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, delegate);
        } catch (Throwable passed) {
            // Rethrows any throwable from the target unchanged, checked ones included, without
            // wrapping.
            throw Linkage.pass(passed);
        }
    }
    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor and click
     * call sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError, so a slot only
                // ever stores that type of error.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    /**
     * Five parameters (Lookup, String, MethodType, MethodHandle, int) returning CallSite;
     * findStatic fails if the bootstrap's signature differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArr = new Class[5];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        clsArr[3] = MethodHandle.class;
        clsArr[4] = Integer.TYPE;
        return MethodType.methodType((Class<?>) CallSite.class, clsArr);
    }
    private static MethodType constructorType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{TimePickerSpinnerDelegate$1.class, TimePickerSpinnerDelegate.class});
    }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver, so (TimePickerSpinnerDelegate)void becomes
                // (TimePickerSpinnerDelegate$1, TimePickerSpinnerDelegate)void, matching
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$1.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__", superConstructorType(), TimePickerSpinnerDelegate$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType superConstructorType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{TimePickerSpinnerDelegate.class});
    }
    private static void callOnClick(TimePickerSpinnerDelegate$1 instance, View v) {
        // Slot 3 caches the click call site built from the slot 1 bootstrap and the slot 4 body
        // handle.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, v);
        } catch (Throwable passed) {
            throw Linkage.pass(passed);
        }
    }
    private static MethodType onClickType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{TimePickerSpinnerDelegate$1.class, View.class});
    }
    /**
     * Bound the same way as the constructor body: the (View)void body becomes
     * (TimePickerSpinnerDelegate$1, View)void, matching onClickType.
     */
    private static MethodHandle onClickHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$1.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_1$onClick", superOnClickType(), TimePickerSpinnerDelegate$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType superOnClickType() {
        return MethodType.methodType((Class<?>) Void.TYPE, (Class<?>[]) new Class[]{View.class});
    }
    /**
     * This site uses the three-argument bootstrapInit and passes no target handle; its target
     * takes the instance and returns the Object stored in __robo_data__.
     */
    private static Object callInit(TimePickerSpinnerDelegate$1 instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable passed) {
            throw Linkage.pass(passed);
        }
    }
    /**
     * Slot 6 holds the bootstrapInit handle, looked up with the three-parameter initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType initBootstrapType() {
        return MethodType.methodType((Class<?>) CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType initType() {
        return MethodType.methodType((Class<?>) Object.class, (Class<?>[]) new Class[]{TimePickerSpinnerDelegate$1.class});
    }

    private static final class Linkage {
        /**
         * Seven slots, one per cached lookup: 0 constructor site, 1 bootstrap, 2 constructor body,
         * 3 click site, 4 click body, 5 init site, 6 init bootstrap; static, so all instances
         * share them.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * In every stored Linkage, a non-null error comes with a null value, and get() throws that
         * error.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result for a slot wins; later ones are discarded.
        static Linkage keep(int slot, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // Returning the slot's content rather than the new object lets threads that raced on
            // one slot all use the single winner.
            cells.compareAndSet(slot, null, linkage);
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            // The cast is erased, so the throwable escapes as is; the RuntimeException return type
            // only lets callers write throw pass(...).
            throw (T) failure;
        }

        /**
         * arguments[2] must be the MethodType, since the returned site's target type is compared
         * with it; a non-CallSite or mismatched type throws, and that exception is then wrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                // Errors, including the LinkageErrors callers cache, pass through unchanged;
                // anything else becomes a BootstrapMethodError, which is itself a LinkageError.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
         * without a cause becomes a NoSuchMethodError with its message and with the exception as
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Default for other reflective exceptions; the three exception types checked below are
            // separate classes, so at most one check replaces it.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
    }
}
