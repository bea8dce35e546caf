/*
 * Exposes a View's scaleX as a FloatProperty whose constructor, setValue and get all reach the
 * View through Robolectric call sites. Each of these hands off to a static call* helper. The
 * helper lazily builds a CallSite by invoking InvokeDynamicSupport's bootstrap with a handle to
 * the matching private body method, then invokes the site's target exactly. The nested Linkage
 * class keeps one shared slot per site or handle in a static array, so linking happens once per
 * class, and a linkage failure is remembered and rethrown on later calls. The constructor runs
 * $$robo$init before callConstructor, so the per-instance data exists before the body is
 * dispatched.
 */
package android.view;

import android.util.FloatProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A property wrapper around the <code>scaleX</code> functionality handled by the
 * {@link View#getScaleX()} and {@link View#setScaleX(float)} methods.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class View$13 extends FloatProperty<View> implements ShadowedObject {
    /**
     * Per-instance data produced by the initializing call site and returned by $$robo$getData;
     * being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_view_View_13$__constructor__(String name) {}

    /**
     * Body reached by the setValue call site through a findSpecial handle; it writes the value
     * straight to the view's scaleX.
     */
    private final void $$robo$$android_view_View_13$setValue(View object, float value) {
        object.setScaleX(value);
    }

    /**
     * Body for the get call site; the float from getScaleX is boxed to Float to match the Float
     * return type declared by getBodyType and getSiteType.
     */
    private final Float $$robo$$android_view_View_13$get(View object) {
        return object.getScaleX();
    }

    private void __constructor__(String name) {
        $$robo$$android_view_View_13$__constructor__(name);
    }

    View$13(String name) {
        super(name);
        // Fills __robo_data__ first, so the data is in place before the constructor site's target
        // runs.
        $$robo$init();
        // Runs the constructor body through call site cell 0; a cached linkage failure is thrown
        // from inside this constructor.
        callConstructor(this, name);
    }

    @Override
    public void setValue(View view, float value) {
        // Goes through call site cell 3 rather than calling setScaleX, so the target installed by
        // the bootstrap decides what runs.
        callSetValue(this, view, value);
    }

    @Override
    public Float get(View view) {
        // Goes through call site cell 5; the Float it returns comes from whichever target that
        // site holds.
        return callGet(this, view);
    }

    protected void $$robo$init() {
        // The null check makes repeat calls do nothing once data exists; if the initializing
        // target returned null, the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call goes through a lazily bootstrapped Robolectric call site cached in Linkage.cells.
    private static void callConstructor(View$13 property, String name) {
        // Cell 0 holds the linked constructor site; a null entry means no thread has linked it
        // yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, site name, site type, body handle and an int, in
                // the order bootstrapType declares; Linkage.site then checks the returned target
                // against constructorSiteType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later construction rethrows the same
                // error without bootstrapping again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static types to equal the target type exactly, here
        // (View$13, String)void; changing a parameter type in only one place fails with
        // WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, name);
        } catch (Throwable thrown) {
            // pass lets whatever the target throws escape unchanged, checked or not; the throw
            // keyword only tells the compiler that the method ends here.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by the constructor, setValue and get sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError by
                // Linkage.failure, so it fits the cached error slot.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        // Yields (Lookup, String, MethodType, MethodHandle, int)CallSite, which findStatic must
        // match exactly to locate the bootstrap method.
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {View$13.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with View$13 as the caller yields a non-virtual handle to the
                // private body, with the receiver added first: (View$13, String)void, equal to
                // constructorSiteType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(View$13.class, "$$robo$$android_view_View_13$__constructor__", constructorType(),
                        View$13.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void callSetValue(View$13 property, View view, float value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // setValueHandle has type (View$13, View, float)void, which has to equal
                // setValueSiteType for Linkage.site to accept the site.
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueSiteType(),
                        setValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(property, view, value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setValueSiteType() {
        Class<?>[] parameters = {View$13.class, View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setValueHandle() {
        // Cell 4 caches the setValue body handle; if threads race, Linkage.keep keeps only the
        // first stored result.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(View$13.class, "$$robo$$android_view_View_13$setValue", setValueType(),
                        View$13.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setValueType() {
        Class<?>[] parameters = {View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Float callGet(View$13 property, View view) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // Casting to Float gives invokeExact the Float return type the get site declares;
            // without the cast the call would be typed as returning Object and fail the exact
            // match.
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(property, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getSiteType() {
        Class<?>[] parameters = {View$13.class, View.class};
        return MethodType.methodType(Float.class, parameters);
    }

    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(View$13.class, "$$robo$$android_view_View_13$get", getBodyType(), View$13.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getBodyType() {
        Class<?>[] parameters = {View.class};
        return MethodType.methodType(Float.class, parameters);
    }

    private static Object callInitializing(View$13 property) {
        // Cell 7 holds the initializing site, bootstrapped through bootstrapInit with only lookup,
        // name and type and no body handle.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                        initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // Whatever object the target returns becomes this instance's __robo_data__ through
            // $$robo$init.
            return ((CallSite) linked.get()).getTarget().invokeExact(property);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {View$13.class};
        // Site type (View$13)Object, matching the uncast invokeExact in callInitializing.
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches a linked value or the linkage error raised while producing it, once per cell. */
    private static final class Linkage {
        /**
         * One cell per site or handle: 0 constructor site, 1 bootstrap, 2 constructor body, 3
         * setValue site, 4 setValue body, 5 get site, 6 get body, 7 initializing site, 8
         * bootstrapInit.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * get throws error when it is set and otherwise returns value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the entry only if the cell is still empty; if another thread
            // got there first, the re-read returns that thread's entry, so all callers share one
            // outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The same stored error instance is rethrown on every call, keeping the stack
                // trace from its first creation.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site type; comparing it with the target's type catches a
                // mismatch when linking instead of on each invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, LinkageErrors included, pass through unwrapped; any other throwable
                // becomes a BootstrapMethodError, which callers catch as a LinkageError and cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap whose first parameter is not a Lookup, then runs it and
                // passes the result through an identity handle for the class in arguments[2],
                // converting it to that type and unboxing it if the class is primitive.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as-is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback that the checks below narrow; for
            // example, NoSuchMethodException becomes NoSuchMethodError with the same message.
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
            // The cause is the exception's own cause when it has one and otherwise the exception
            // itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable is thrown unchanged; callers without a
            // throws clause infer T as RuntimeException.
            throw (T) thrown;
        }
    }
}
