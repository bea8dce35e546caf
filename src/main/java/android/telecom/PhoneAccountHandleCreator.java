/*
 * Supplies Parcelable.Creator for PhoneAccountHandle, rebuilding handles from a Parcel and making
 * typed arrays. Each constructor and public method forwards to a static helper. The helper links a
 * call site once and keeps it in its slot of this class's nine-cell cells array through
 * Linkage.keep. It then invokes the site's target, which wraps a findSpecial handle to the private
 * $$robo$$ body. The createFromParcel body calls the package-private PhoneAccountHandle(Parcel,
 * PhoneAccountHandleCreator) constructor with a null creator.
 */
package android.telecom;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Helper class that implements the Creator interface for the {@link PhoneAccountHandle} class.
 */
@DoNotMock(
        "This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
                + " shadow for it.")
public class PhoneAccountHandleCreator implements Parcelable.Creator<PhoneAccountHandle>, ShadowedObject {
    /**
     * Package-private, so only code in android.telecom can create one, as PhoneAccountHandle's
     * __staticInitializer__ does. It fills per-instance data before routing to the empty body
     * through cell 0.
     */
    PhoneAccountHandleCreator() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Empty body: the creator keeps no state of its own besides __robo_data__.
     */
    private void $$robo$$android_telecom_PhoneAccountHandle_1$__constructor__() {}

    private void __constructor__() {
        $$robo$$android_telecom_PhoneAccountHandle_1$__constructor__();
    }

    @Override
    public PhoneAccountHandle createFromParcel(Parcel in) {
        // Routed through cells 3 and 4. The parcel must hold a component and then an id, in the
        // order PhoneAccountHandle.writeToParcel writes them.
        return callCreateFromParcel(this, in);
    }

    private final PhoneAccountHandle $$robo$$android_telecom_PhoneAccountHandle_1$createFromParcel(
            Parcel in) {
        // Passes a null creator. The creator-taking constructor's own body is empty, so the fields
        // are filled only by what this(in) reads from the parcel.
        return new PhoneAccountHandle(in, null);
    }

    @Override
    public PhoneAccountHandle[] newArray(int size) {
        // Routed through cells 5 and 6 to the body below.
        return callNewArray(this, size);
    }

    private final PhoneAccountHandle[]
            $$robo$$android_telecom_PhoneAccountHandle_1$newArray(int size) {
        // Returns an array of size null slots; 0 gives an empty array, and a negative size throws
        // NegativeArraySizeException.
        return new PhoneAccountHandle[size];
    }

    protected void $$robo$init() {
        // Fills __robo_data__ from cell 7's initializing site only while it is still null.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    /**
     * Per-instance data exposed by $$robo$getData; transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The constructor has no parameters, so the receiver is the only invokeExact argument,
     * matching the site type (PhoneAccountHandleCreator)void.
     */
    private static void callConstructor(PhoneAccountHandleCreator instance) {
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                0,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        constructorSiteType(),
                                        constructorHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                // A failed link is kept in cell 0, so every later construction rethrows the same
                // error.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(instance);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Cell 1 of this class's own cells array; PhoneAccountHandle keeps a separate copy, so each
     * class looks the bootstrap up once for itself.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = cells.get(1);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(1, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Five parameters, matching the lookup, name, site type, body handle and trailing 0 that each
     * linkCallSite call here passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandleCreator.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 2; findSpecial prepends the receiver to noArgVoidType, giving
     * (PhoneAccountHandleCreator)void, equal to constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = cells.get(2);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandleCreator.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle_1$__constructor__",
                                                noArgVoidType(),
                                                PhoneAccountHandleCreator.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(2, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] ptypes = {};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 3 links "createFromParcel" with the body handle from cell 4.
     */
    private static PhoneAccountHandle callCreateFromParcel(
            PhoneAccountHandleCreator instance, Parcel parcel) {
        Linkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (PhoneAccountHandle) cast sets the exact call type (PhoneAccountHandleCreator,
            // Parcel)PhoneAccountHandle, which must equal createFromParcelSiteType or invokeExact
            // throws WrongMethodTypeException.
            return (PhoneAccountHandle)
                    ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandleCreator.class, Parcel.class};
        return MethodType.methodType(PhoneAccountHandle.class, ptypes);
    }

    /**
     * Cell 4 binds the createFromParcel body; createFromParcelTargetType plus the receiver gives
     * the site type.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = cells.get(4);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandleCreator.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle_1$createFromParcel",
                                                createFromParcelTargetType(),
                                                PhoneAccountHandleCreator.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(4, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelTargetType() {
        Class<?>[] ptypes = {Parcel.class};
        return MethodType.methodType(PhoneAccountHandle.class, ptypes);
    }

    /**
     * Cell 5; size stays a primitive int in the call, matching newArraySiteType.
     */
    private static PhoneAccountHandle[] callNewArray(
            PhoneAccountHandleCreator instance, int size) {
        Linkage linkage = cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                5,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "newArray",
                                        newArraySiteType(),
                                        newArrayHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The array cast gives the exact return type PhoneAccountHandle[], matching the site
            // type.
            return (PhoneAccountHandle[])
                    ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] ptypes = {PhoneAccountHandleCreator.class, int.class};
        return MethodType.methodType(PhoneAccountHandle[].class, ptypes);
    }

    /**
     * Cell 6 binds the newArray body with intArrayTargetType.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linkage = cells.get(6);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                6,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandleCreator.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle_1$newArray",
                                                intArrayTargetType(),
                                                PhoneAccountHandleCreator.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(6, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intArrayTargetType() {
        Class<?>[] ptypes = {int.class};
        return MethodType.methodType(PhoneAccountHandle[].class, ptypes);
    }

    /**
     * Cell 7 uses the bootstrapInit handle with only lookup, name and site type, and returns the
     * target's result uncast, so the call type (PhoneAccountHandleCreator)Object matches
     * initializingSiteType.
     */
    private static Object callInitializing(PhoneAccountHandleCreator instance) {
        Linkage linkage = cells.get(7);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                7,
                                Linkage.linkCallSite(
                                        bootstrapInitHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initializingSiteType()),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, looked up with bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = cells.get(8);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                8,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(8, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandleCreator.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Rethrows any throwable without wrapping it, checked or not.
    private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The cast to T is unchecked, so the throwable itself is thrown; the declared
        // RuntimeException return only lets callers write throw pass(t).
        throw (T) t;
    }

    /**
     * Maps a failed lookup to a LinkageError. A LinkageError cause is returned directly; otherwise
     * each exception kind maps to its matching error, with IncompatibleClassChangeError as the
     * fallback, and the cause is kept.
     */
    private static LinkageError failure(ReflectiveOperationException roe) {
        if (roe.getCause() instanceof LinkageError) {
            return (LinkageError) roe.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
        if (roe instanceof IllegalAccessException) {
            error = new IllegalAccessError(roe.getMessage());
        }
        if (roe instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(roe.getMessage());
        }
        if (roe instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(roe.getMessage());
        }
        error.initCause(roe.getCause() == null ? roe : roe.getCause());
        return error;
    }

    /**
     * Nine slots, indices 0 through 8, each used by exactly one method in this class; a filled
     * slot is not replaced.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    // Holds a linked call site or method handle for one cell, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Filled either with a value and a null error or with a null value and an error by the
         * callers above.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot takes effect; every caller then reads back that
         * one stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2], because invokeExact
         * later depends on it. Failed checks and any other non-Error throwable are wrapped in
         * BootstrapMethodError, which callers catch as a LinkageError.
         */
        static Object linkCallSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the Class in args[2] through MethodHandles.identity; non-Error
         * failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> clazz = (Class<?>) args[2];
                return MethodHandles.identity(clazz).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
