/*
 * A Parcelable.Creator that builds BatteryStatsImpl objects from a Parcel and allocates
 * BatteryStatsImpl arrays, with each entry point routed through a call site that Robolectric's
 * InvokeDynamicSupport links at runtime. The constructor, createFromParcel and newArray each call
 * a static invoke helper. On first use, that helper looks up a private method holding the plain
 * body, hands it to a bootstrap method, and calls the returned CallSite target with invokeExact.
 * Link results, including LinkageErrors, are cached in a shared nine-slot array, so later calls on
 * any instance or thread reuse the first outcome. Construction fills __robo_data__ from a separate
 * "initializing" site before running the constructor site.
 */
package com.android.internal.os;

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

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class BatteryStatsImpl$3 implements Parcelable.Creator<com.android.internal.os.BatteryStatsImpl>, ShadowedObject {
    BatteryStatsImpl$3() {
        // Must run before invokeConstructor(this) so that __robo_data__ is set before the constructor call
        // site is linked and run. The null check inside makes repeated calls keep the first value.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Holds whatever the "initializing" call site returned for this instance. It is null only
     * until $$robo$init has run, which the constructor does first.
     */
    public transient java.lang.Object __robo_data__;

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Returns the per-instance value set by $$robo$init with no further work, so it reads null if
     * called before that step.
     */
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private void __constructor__() {
        $$robo$$com_android_internal_os_BatteryStatsImpl_3$__constructor__();
    }

    @Override
    public BatteryStatsImpl createFromParcel(Parcel p) {
        // What actually runs is decided by the target linked in slot 3, not by the private body
        // below.
        return invokeCreateFromParcel(this, p);
    }
    /**
     * Plain body reached through the handle cached in slot 4; the linked call site may or may not
     * delegate to it.
     */
    private final com.android.internal.os.BatteryStatsImpl $$robo$$com_android_internal_os_BatteryStatsImpl_3$createFromParcel(android.os.Parcel parcel) {
        return new BatteryStatsImpl(parcel);
    }

    @Override
    public BatteryStatsImpl[] newArray(int size) {
        return invokeNewArray(this, size);
    }
    private final com.android.internal.os.BatteryStatsImpl[] $$robo$$com_android_internal_os_BatteryStatsImpl_3$newArray(int size) {
        // Reached through the handle in slot 6. For example, size 3 yields an array of three
        // nulls, and a negative size throws NegativeArraySizeException.
        return new BatteryStatsImpl[size];
    }

    private void $$robo$$com_android_internal_os_BatteryStatsImpl_3$__constructor__() {
    }

    private static final class Linkage {
        /**
         * Slot map: 0 constructor site, 1 shared bootstrap handle, 2 constructor body handle, 3
         * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7
         * initializing site, 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;

        /**
         * Exactly one of value and error is meaningful: failed links store a null value and a
         * non-null error.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** @return previous cell resolution or current write (if previous undefined) */
        static Linkage keep(int i, Object value, LinkageError error) {
            // The store happens only while the slot is empty, so the first writer wins. If two
            // threads race, the loser's Linkage is dropped, and the reread returns the winner's,
            // so both threads see the same result.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // A cached failure throws the same error instance on every later use, so linking
                // is never retried.
                throw error;
            }
            else return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to an erased T lets checked throwables escape methods that do not declare
            // them. The RuntimeException return type lets callers write throw pass(t) so the
            // branch ends.
            throw (T) t;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Every caller passes (lookup, name, type, ...), so args[2] is the MethodType the
                // site must have.
                Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                // A target type that differs from the requested type would make the later
                // invokeExact fail, so the mismatch is rejected here while linking.
                if (!(((CallSite) r).getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();

                return r;
            } catch (Error e) {
                // Errors, including LinkageError, pass through unchanged so callers can cache
                // them. Other throwables, such as the ClassCastException or
                // WrongMethodTypeException above, are wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Converts a reflective lookup failure into the matching LinkageError so it can be
            // cached. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception. An exception already caused by a
            // LinkageError yields that cause directly, and unmatched types become
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        static {
            // Nine slots, one per index 0 to 8 used by the helpers below; all start null, meaning
            // not yet linked.
            cells = new AtomicReferenceArray<>(9);
        }
    }

    private static void invokeConstructor(BatteryStatsImpl$3 receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Arguments follow bootstrapType: lookup, name, call type, body handle and flags
                // 0. bootstrapHandle() and constructorHandle() may throw their own cached
                // LinkageErrors, which are cached here too.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // Only LinkageErrors are cached. Any other error escapes uncached and linking is
                // tried again on the next call.
                linkage = Linkage.keep(0, null, e);
            }
        }

        // The void return and single receiver argument form the call's exact type, matching
        // constructorType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // A single bootstrap handle is shared by the constructor, createFromParcel and
                // newArray sites, and it must have exactly the five-parameter type from
                // bootstrapType.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class /* returnType */,
            MethodHandles.Lookup.class /* caller */,
            String.class /* name */,
            MethodType.class /* type */,
            MethodHandle.class /* original */,
            int.class /* flags */
        );
    }

    private static MethodType constructorType() {
        // Must match invokeExact(receiver) in invokeConstructor exactly: void return, receiver only.
        return MethodType.methodType(
            Void.TYPE /* returnType */,
            BatteryStatsImpl$3.class /* receiver */
        );
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // directly and prepends the receiver. The ()void body type becomes
                // (BatteryStatsImpl$3)void, which equals constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(BatteryStatsImpl$3.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_3$__constructor__", noArgVoidType(), BatteryStatsImpl$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(
            Void.TYPE /* returnType */
        );
    }

    private static com.android.internal.os.BatteryStatsImpl invokeCreateFromParcel(BatteryStatsImpl$3 receiver, android.os.Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Links in the same way as the constructor site, using createFromParcelCallType as
                // the site type and the slot 4 body handle.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelCallType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }

        try {
            // The cast is part of the invokeExact call type. Without it, the call type would
            // return Object and fail to match the (BatteryStatsImpl$3, Parcel)BatteryStatsImpl
            // target.
            return (com.android.internal.os.BatteryStatsImpl) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelCallType() {
        return MethodType.methodType(
            com.android.internal.os.BatteryStatsImpl.class /* returnType */,
            BatteryStatsImpl$3.class /* receiver */,
            android.os.Parcel.class /* parcel */
        );
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The (Parcel)BatteryStatsImpl body type gains the leading receiver, becoming
                // exactly createFromParcelCallType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(BatteryStatsImpl$3.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_3$createFromParcel", createFromParcelType(), BatteryStatsImpl$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(
            com.android.internal.os.BatteryStatsImpl.class /* returnType */,
            android.os.Parcel.class /* parcel */
        );
    }

    private static com.android.internal.os.BatteryStatsImpl[] invokeNewArray(BatteryStatsImpl$3 receiver, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // Links in the same way as the other sites, with newArrayCallType as the site type
                // and the body handle from slot 6.
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayCallType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }

        try {
            // size stays a primitive int and the result is cast to the array type, so the call
            // type equals newArrayCallType.
            return (com.android.internal.os.BatteryStatsImpl[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArrayCallType() {
        return MethodType.methodType(
            com.android.internal.os.BatteryStatsImpl[].class /* returnType */,
            BatteryStatsImpl$3.class /* receiver */,
            int.class /* size */
        );
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // The (int)BatteryStatsImpl[] body type gains the receiver, matching
                // newArrayCallType.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(BatteryStatsImpl$3.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_3$newArray", newArrayType(), BatteryStatsImpl$3.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(
            com.android.internal.os.BatteryStatsImpl[].class /* returnType */,
            int.class /* size */
        );
    }

    private static java.lang.Object invokeInitializing(BatteryStatsImpl$3 receiver) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // Only lookup, name and type are passed, matching the three-parameter
                // initBootstrapType, so args[2] is initCallType.
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initCallType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }

        try {
            // The Object result is stored in __robo_data__ by $$robo$init.
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Looks up a separate bootstrap, bootstrapInit, for the initializing site only,
                // and caches it in slot 8.
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(
            CallSite.class /* returnType */,
            MethodHandles.Lookup.class /* caller */,
            String.class /* name */,
            MethodType.class /* type */
        );
    }

    /**
     * Used as the initializing site type: it takes the receiver and returns Object, which matches
     * the invokeExact call in invokeInitializing.
     */
    private static MethodType initCallType() {
        return MethodType.methodType(
            java.lang.Object.class /* returnType */,
            BatteryStatsImpl$3.class /* receiver */
        );
    }
}
