/*
 * Routes a public constructor and five public callback methods through lazily linked call sites
 * instead of running their bodies directly. Each public method calls a static helper. On first use
 * the helper asks InvokeDynamicSupport.bootstrap for a CallSite, passing the method name, the
 * expected MethodType and a findSpecial handle to the matching private $$robo$$ method. It then
 * calls the site's current target with invokeExact. Linked results and linking failures are both
 * stored in a shared array of 15 Linkage cells, indexed by fixed constants, so later calls reuse
 * them. The constructor fills __robo_data__ through the bootstrapInit site before the constructor
 * site runs.
 */
package android.service.fingerprint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData; the private $$robo$$
 * bodies below are empty, so what a call does depends on the target the bootstrap installs.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class FingerprintManagerReceiver implements ShadowedObject{
    // Null until $$robo$init runs, then set once from callInit; transient, so it is not part of
    // serialized state.
    public transient java.lang.Object __robo_data__;

    // Reached only through the handle built in constructorHandle; findSpecial with this class as
    // special caller binds exactly this private method, with no virtual dispatch.
    private void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$__constructor__() {
    }

    // Target of enrollResultHandle; its parameter list must stay (int, int) to match
    // twoIntVoidType, or findSpecial fails with NoSuchMethodException.
    private final void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$onEnrollResult(int fingerprintId, int remaining) {
    }

    // Looked up with intVoidType in acquiredHandle, so the single int parameter must stay as is.
    private final void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$onAcquired(int value) {
    }

    private final void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$onProcessed(int fingerprintId) {
    }

    private final void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$onError(int error) {
    }

    private final void $$robo$$android_service_fingerprint_FingerprintManagerReceiver$onRemoved(int fingerprintId) {
    }

    // Calls the constructor body directly, bypassing the linked call site.
    private void __constructor__() {
        $$robo$$android_service_fingerprint_FingerprintManagerReceiver$__constructor__();
    }

    public FingerprintManagerReceiver() {
        {
            // Must come before callConstructor so the per-instance data already exists when the
            // constructor site's target runs.
            $$robo$init();
            callConstructor(this);
        }
    }

    // Each public callback forwards this and its arguments unchanged to a static helper that owns
    // the linking for that method.
    public void onEnrollResult(int fingerprintId, int remaining) {
        callOnEnrollResult(this, fingerprintId, remaining);
    }

    public void onAcquired(int value) {
        callOnAcquired(this, value);
    }

    public void onProcessed(int fingerprintId) {
        callOnProcessed(this, fingerprintId);
    }

    public void onError(int error) {
        callOnError(this, error);
    }

    public void onRemoved(int fingerprintId) {
        callOnRemoved(this, fingerprintId);
    }

    protected void $$robo$init() {
        // The null check means a second call, for example from a subclass, keeps the data already
        // stored rather than creating it again.
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        // Returns null if called before $$robo$init has run.
        return __robo_data__;
    }

    // Uses cell 0 for the site and cell 2 for the handle passed to the bootstrap.
    private static void callConstructor(FingerprintManagerReceiver receiver) {
        Linkage cell = Linkage.cells.get(0);
        // Only the first caller, or racing first callers, links; after that the stored Linkage is
        // reused.
        if (cell == null) {
            try {
                // The arguments match bootstrapType in order: lookup, name, type, handle and an
                // int; invokeWithArguments in site unboxes the trailing 0.
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // BootstrapMethodError is a LinkageError, so every failure from site lands here
                // and is stored; later calls rethrow the same error from get without trying to
                // link again.
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target is read on every call, not cached. A CallSite whose target is changed
            // after linking is therefore honoured. invokeExact needs the static types to equal
            // constructorType() exactly: a FingerprintManagerReceiver receiver and a void result.
            ((CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            // Rethrows whatever the target throws, checked exceptions included, without wrapping.
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all six bootstrap-based sites, so the bootstrap method is looked up
        // once.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                // The lookup type must match bootstrapType exactly, or findStatic fails.
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                // Converted by failure, for example NoSuchMethodException becomes
                // NoSuchMethodError, so the error stored here is always a LinkageError.
                cell = Linkage.keep(1, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(1, null, linkageError);
            }
        }
        // Throws the stored LinkageError instead of returning null when resolution failed.
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Signature expected of the bootstrap: (Lookup, String, MethodType, MethodHandle, int)
        // returning CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        // Type the constructor site's target must have, checked in site and relied on by
        // invokeExact in callConstructor.
        return MethodType.methodType(Void.TYPE, new Class[]{FingerprintManagerReceiver.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                // The type excludes the receiver; findSpecial prepends FingerprintManagerReceiver,
                // giving (FingerprintManagerReceiver)void, which equals constructorType.
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$__constructor__", noArgVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                cell = Linkage.keep(2, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType noArgVoidType() {
        // Shared by constructorHandle only; callback handles use twoIntVoidType or intVoidType.
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static void callOnEnrollResult(FingerprintManagerReceiver receiver, int fingerprintId, int remaining) {
        // Uses cell 3 for the site and cell 4 for the handle.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onEnrollResult", enrollResultType(), enrollResultHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, fingerprintId, remaining);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType enrollResultType() {
        // Equals the handle type from enrollResultHandle: twoIntVoidType with the receiver
        // prepended.
        return MethodType.methodType(Void.TYPE, new Class[]{FingerprintManagerReceiver.class, Integer.TYPE, Integer.TYPE});
    }

    private static MethodHandle enrollResultHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // On failure the stored error also poisons cell 3, since building the site calls
                // this method and the error escapes into that catch.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$onEnrollResult", twoIntVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(4, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType twoIntVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE, Integer.TYPE});
    }

    private static void callOnAcquired(FingerprintManagerReceiver receiver, int acquiredInfo) {
        // Uses cells 5 and 6; onAcquired, onProcessed, onError and onRemoved all share
        // receiverIntVoidType as the site type.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAcquired", receiverIntVoidType(), acquiredHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, acquiredInfo);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType receiverIntVoidType() {
        // (FingerprintManagerReceiver, int)void, matching any intVoidType handle once findSpecial
        // prepends the receiver.
        return MethodType.methodType(Void.TYPE, new Class[]{FingerprintManagerReceiver.class, Integer.TYPE});
    }

    private static MethodHandle acquiredHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$onAcquired", intVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(6, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType intVoidType() {
        // Receiver-less type used for the four single-int callbacks in their findSpecial lookups.
        return MethodType.methodType(Void.TYPE, new Class[]{Integer.TYPE});
    }

    private static void callOnProcessed(FingerprintManagerReceiver receiver, int fingerprintId) {
        // Uses cells 7 and 8.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onProcessed", receiverIntVoidType(), processedHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, fingerprintId);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle processedHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$onProcessed", intVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(8, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static void callOnError(FingerprintManagerReceiver receiver, int error) {
        // Uses cells 9 and 10.
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onError", receiverIntVoidType(), errorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, error);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle errorHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$onError", intVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(10, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static void callOnRemoved(FingerprintManagerReceiver receiver, int fingerprintId) {
        // Uses cells 11 and 12.
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRemoved", receiverIntVoidType(), removedHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, fingerprintId);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle removedHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup().findSpecial(FingerprintManagerReceiver.class, "$$robo$$android_service_fingerprint_FingerprintManagerReceiver$onRemoved", intVoidType(), FingerprintManagerReceiver.class), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(12, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static Object callInit(FingerprintManagerReceiver receiver) {
        // Uses cell 13 for the site and cell 14 for its bootstrap; unlike the other sites, no
        // target handle or int is passed.
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                // Three arguments match bootstrapInitType: lookup, the name "initializing" and
                // receiverObjectType.
                linkage = Linkage.keep(13, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", receiverObjectType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            // Because the call is returned from a method declared to return Object, its static
            // type is (FingerprintManagerReceiver)Object, which equals receiverObjectType as
            // invokeExact requires.
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                // Resolves bootstrapInit, a second bootstrap method separate from the one in cell
                // 1.
                linkage = Linkage.keep(14, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(14, null, Linkage.failure(throwable));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType receiverObjectType() {
        // Type the init site's target must have: takes the receiver and returns the data object.
        return MethodType.methodType(Object.class, new Class[]{FingerprintManagerReceiver.class});
    }

    // Lazily resolved linkage results, one cell per call site or handle; the first stored result wins.
    private static final class Linkage {
        /**
         * In every keep call in this class, exactly one of value and error is non-null.
         */
        final Object value;
        final LinkageError error;
        /**
         * Fifteen slots, indices 0 through 14, each written once from null and never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot; if two threads resolve cell 3 at once,
            // the second thread's result is discarded and it gets the first thread's Linkage from
            // the read below.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Rethrowing the stored instance means every later use of a failed cell sees the
                // same error object.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // invokeWithArguments spreads the varargs array into the bootstrap's parameters,
                // boxing and unboxing as needed.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    // A non-CallSite result, including null, raises ClassCastException, which the
                    // Throwable catch below wraps.
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)result;
                // arguments[2] is the MethodType passed by the call helpers. If the bootstrap
                // returns a site whose target has a different type, the later invokeExact would
                // fail, so the mismatch is rejected here.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                // Errors from the bootstrap, LinkageError included, pass through unchanged to the
                // callers' catch blocks.
                throw error;
            } catch (Throwable throwable) {
                // Wrapping in BootstrapMethodError, a LinkageError subtype, lets callers store
                // exceptions such as WrongMethodTypeException as linkage failures.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Rejects bootstraps that cannot take at least a lookup and a name with Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in arguments[2] casts it to
                // the requested constant type. A value of the wrong type fails here, not at the
                // use site.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A LinkageError cause is returned as is; otherwise the exception is mapped to a
            // matching error type.
            if (!(reflectiveOperationException.getCause() instanceof LinkageError)) {
                // Default for ReflectiveOperationException kinds not tested below.
                linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with
                // the same message and the exception itself as cause; with a cause, that cause is
                // attached instead.
                if (reflectiveOperationException.getCause() == null) {
                    linkageError.initCause(reflectiveOperationException);
                } else {
                    linkageError.initCause(reflectiveOperationException.getCause());
                }
            } else {
                linkageError = (LinkageError)reflectiveOperationException.getCause();
            }
            return linkageError;
        }

        // Rethrows any throwable without declaring it as checked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Never returns; the RuntimeException return type only lets callers write throw
            // Linkage.pass(...) so the compiler sees the method end.
            throw (T) cause;
        }

        static {
            // All cells start null, which the helpers read as "not yet linked".
            cells = new AtomicReferenceArray(15);
        }
    }
}
