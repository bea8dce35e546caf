/*
 * Implements the voice interactor callback stub by turning each incoming delivery into a message
 * queued with the owning VoiceInteractor's handler caller. Each message carries the request, a
 * bundle and, for confirmation and command results, a 1-or-0 flag. A public callback does not run
 * its body directly: it calls a static link helper that builds, once, a CallSite through
 * Robolectric's InvokeDynamicSupport bootstrap, passing it a handle to the matching private body,
 * and then invokes that site's target. Linked sites, handles and linking errors are cached in the
 * shared Linkage cells 0 to 14, so later calls reuse them. Construction stores the interactor,
 * fetches per-instance data through cell 13, then runs the constructor site in cell 0.
 */
package android.app;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.internal.app.IVoiceInteractorCallback;
import com.android.internal.app.IVoiceInteractorRequest;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends the AIDL binder stub for IVoiceInteractorCallback and implements ShadowedObject, whose
 * $$robo$getData accessor returns the per-instance data held in __robo_data__.
 */
public class VoiceInteractor$2
extends IVoiceInteractorCallback.Stub implements ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site; transient, so Java serialization
     * skips it. It is assigned only by $$robo$init, and only while it is still null.
     */
    public transient Object __robo_data__;
    /**
     * The interactor whose mHandlerCaller receives every message; the private bodies read it on
     * each call, so it must be set before any callback arrives.
     */
    VoiceInteractor voiceInteractor;

    private void $$robo$$android_app_VoiceInteractor_2$__constructor__(VoiceInteractor interactor) {
    }

    private final void $$robo$$android_app_VoiceInteractor_2$deliverConfirmationResult(IVoiceInteractorRequest iVoiceInteractorRequest, boolean confirmed, Bundle bundle) {
        // The boolean is sent as the int argument, 1 for true and 0 for false, with the request
        // and bundle as the two object arguments; the first argument is the message code.
        this.voiceInteractor.mHandlerCaller.sendMessage(this.voiceInteractor.mHandlerCaller.obtainMessageIOO(VoiceInteractor.MSG_CONFIRMATION_RESULT, confirmed ? 1 : 0, iVoiceInteractorRequest, bundle));
    }

    private final void $$robo$$android_app_VoiceInteractor_2$deliverCompleteVoiceResult(IVoiceInteractorRequest iVoiceInteractorRequest, Bundle bundle) {
        // Complete and abort results carry no flag, so the two-object message form is used with
        // just the request and bundle.
        this.voiceInteractor.mHandlerCaller.sendMessage(this.voiceInteractor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_COMPLETE_VOICE_RESULT, iVoiceInteractorRequest, bundle));
    }

    private final void $$robo$$android_app_VoiceInteractor_2$deliverAbortVoiceResult(IVoiceInteractorRequest iVoiceInteractorRequest, Bundle bundle) {
        // Same shape as the complete-voice message; only the message code tells the two apart.
        this.voiceInteractor.mHandlerCaller.sendMessage(this.voiceInteractor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_ABORT_VOICE_RESULT, iVoiceInteractorRequest, bundle));
    }

    private final void $$robo$$android_app_VoiceInteractor_2$deliverCommandResult(IVoiceInteractorRequest iVoiceInteractorRequest, boolean complete, Bundle bundle) {
        // The completion flag is sent as 1 or 0 in the int slot.
        this.voiceInteractor.mHandlerCaller.sendMessage(this.voiceInteractor.mHandlerCaller.obtainMessageIOO(VoiceInteractor.MSG_COMMAND_RESULT, complete ? 1 : 0, iVoiceInteractorRequest, bundle));
    }

    private final void $$robo$$android_app_VoiceInteractor_2$deliverCancel(IVoiceInteractorRequest iVoiceInteractorRequest) throws RemoteException {
        // A cancel has no bundle, so null fills the second object slot.
        this.voiceInteractor.mHandlerCaller.sendMessage(this.voiceInteractor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_CANCEL_RESULT, iVoiceInteractorRequest, null));
    }

    /**
     * Runs the constructor body directly, without going through the linked call site.
     */
    private void __constructor__(VoiceInteractor interactor) {
        $$robo$$android_app_VoiceInteractor_2$__constructor__(interactor);
    }

    /**
     * Order matters here: the field is set first so anything reached through the linked calls sees
     * it, per-instance data is fetched next, and the constructor site runs last.
     */
    VoiceInteractor$2(VoiceInteractor interactor) {
        super();
        this.voiceInteractor = interactor;
        $$robo$init();
        linkConstructor(this, interactor);
    }

    @Override
    public void deliverConfirmationResult(IVoiceInteractorRequest iVoiceInteractorRequest, boolean confirmed, Bundle bundle) {
        // Each public callback only forwards its arguments, with this as receiver, to a static
        // link helper; what runs is the target held by the call site the bootstrap returned.
        linkDeliverConfirmationResult(this, iVoiceInteractorRequest, confirmed, bundle);
    }

    @Override
    public void deliverCompleteVoiceResult(IVoiceInteractorRequest iVoiceInteractorRequest, Bundle bundle) {
        linkDeliverCompleteVoiceResult(this, iVoiceInteractorRequest, bundle);
    }

    @Override
    public void deliverAbortVoiceResult(IVoiceInteractorRequest iVoiceInteractorRequest, Bundle bundle) {
        linkDeliverAbortVoiceResult(this, iVoiceInteractorRequest, bundle);
    }

    @Override
    public void deliverCommandResult(IVoiceInteractorRequest iVoiceInteractorRequest, boolean complete, Bundle bundle) {
        linkDeliverCommandResult(this, iVoiceInteractorRequest, complete, bundle);
    }

    @Override
    public void deliverCancel(IVoiceInteractorRequest iVoiceInteractorRequest) throws RemoteException {
        linkDeliverCancel(this, iVoiceInteractorRequest);
    }

    /**
     * Only sets up per-instance data; it neither assigns voiceInteractor nor runs the constructor
     * call site.
     */
    public VoiceInteractor$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a second call keeps the data already stored instead of fetching new
        // data.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 on first use: the bootstrap gets a lookup, the name "__constructor__", the site
     * type (VoiceInteractor$2, VoiceInteractor)void, the handle to the private constructor body
     * and 0 as its final int argument.
     */
    private static void linkConstructor(VoiceInteractor$2 self, VoiceInteractor interactor) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached as an error entry, so every later construction rethrows
                // that same error from get() instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument and return types to match the site type exactly,
        // which is why self is typed as VoiceInteractor$2 and nothing is returned.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, interactor);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw unchanged, checked exceptions included, and
            // its RuntimeException return type lets this be written as a throw statement.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor site and all five
     * delivery sites share this handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A missing or inaccessible bootstrap is turned into the matching LinkageError by
                // failure, so it is cached like any other linking error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the five
     * arguments each link helper passes after the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {VoiceInteractor$2.class, VoiceInteractor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with VoiceInteractor$2 as the special caller binds the private body without
     * virtual dispatch and prepends the receiver, so the handle type becomes (VoiceInteractor$2,
     * VoiceInteractor)void, equal to the constructor site type. Cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$__constructor__",
                        constructorType(), VoiceInteractor$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {VoiceInteractor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3, with its body handle in cell 4. If the target type differs from the site type, site
     * raises WrongMethodTypeException, wraps it in BootstrapMethodError, and the catch below
     * caches it.
     */
    private static void linkDeliverConfirmationResult(VoiceInteractor$2 self, IVoiceInteractorRequest request, boolean flag, Bundle bundle) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // bootstrapHandle() runs inside this try, so a cached bootstrap error thrown by
                // its get() is caught and stored in this cell as well.
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deliverConfirmationResult", requestFlagBundleSiteType(),
                        confirmationResultHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, request, flag, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the confirmation and command sites, which take the same argument shapes.
     */
    private static MethodType requestFlagBundleSiteType() {
        Class<?>[] parameters = {VoiceInteractor$2.class, IVoiceInteractorRequest.class, boolean.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle confirmationResultHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class,
                        "$$robo$$android_app_VoiceInteractor_2$deliverConfirmationResult", requestFlagBundleType(),
                        VoiceInteractor$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The body type lacks the receiver; findSpecial adds it, turning (IVoiceInteractorRequest,
     * boolean, Bundle)void into the site type above.
     */
    private static MethodType requestFlagBundleType() {
        Class<?>[] parameters = {IVoiceInteractorRequest.class, boolean.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 5, with its body handle in cell 6.
     */
    private static void linkDeliverCompleteVoiceResult(VoiceInteractor$2 self, IVoiceInteractorRequest request, Bundle bundle) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deliverCompleteVoiceResult", requestBundleSiteType(),
                        completeVoiceResultHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, request, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by the complete-voice and abort-voice sites.
     */
    private static MethodType requestBundleSiteType() {
        Class<?>[] parameters = {VoiceInteractor$2.class, IVoiceInteractorRequest.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle completeVoiceResultHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class,
                        "$$robo$$android_app_VoiceInteractor_2$deliverCompleteVoiceResult", requestBundleType(),
                        VoiceInteractor$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType requestBundleType() {
        Class<?>[] parameters = {IVoiceInteractorRequest.class, Bundle.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 7; reuses the request-and-bundle site type, with its own body handle in cell 8.
     */
    private static void linkDeliverAbortVoiceResult(VoiceInteractor$2 self, IVoiceInteractorRequest request, Bundle bundle) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deliverAbortVoiceResult", requestBundleSiteType(),
                        abortVoiceResultHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, request, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle abortVoiceResultHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class,
                        "$$robo$$android_app_VoiceInteractor_2$deliverAbortVoiceResult", requestBundleType(),
                        VoiceInteractor$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 9 with body handle in cell 10; same types as the confirmation site but separate cells,
     * so each site keeps its own target.
     */
    private static void linkDeliverCommandResult(VoiceInteractor$2 self, IVoiceInteractorRequest request, boolean flag, Bundle bundle) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deliverCommandResult", requestFlagBundleSiteType(), commandResultHandle(),
                        0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, request, flag, bundle);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle commandResultHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class,
                        "$$robo$$android_app_VoiceInteractor_2$deliverCommandResult", requestFlagBundleType(), VoiceInteractor$2.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 11 with body handle in cell 12. A RemoteException thrown by the body reaches the public
     * deliverCancel through pass without being wrapped.
     */
    private static void linkDeliverCancel(VoiceInteractor$2 self, IVoiceInteractorRequest request) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "deliverCancel", requestSiteType(), cancelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, request);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType requestSiteType() {
        Class<?>[] parameters = {VoiceInteractor$2.class, IVoiceInteractorRequest.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle cancelHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverCancel",
                        requestType(), VoiceInteractor$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType requestType() {
        Class<?>[] parameters = {IVoiceInteractorRequest.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Fetches per-instance data through cell 13; unlike the callback sites, its bootstrap receives
     * only a lookup, the name "initializing" and the site type, with no body handle.
     */
    private static Object linkInitializing(VoiceInteractor$2 self) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            // The site type returns Object, so the value produced by invokeExact is what
            // $$robo$init stores in __robo_data__.
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14 holds InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter type
     * from bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {VoiceInteractor$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error hit while linking it, once per cell.
    private static final class Linkage {
        /**
         * One slot per linked item, indices 0 to 14; a null slot means not linked yet. The array
         * is static, so entries are shared by every instance and thread.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        /**
         * The linked object, or null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the entry only if the slot is still empty; when two threads link
         * at once the loser's entry is dropped and both get the winner's, so each cell settles on
         * a single value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every access, so a cell that failed once keeps failing
         * with the same error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site MethodType, since the arguments run lookup, name, type, then
         * any extras. Checking the target against it here makes a mismatch fail while linking
         * instead of at invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Produces a value rather than a call site: the bootstrap must take at least two
         * parameters with a Lookup first, and its result goes through identity on the class in
         * arguments[2], which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Maps a reflective failure to a LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
         * a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the inner cause when there is one, otherwise the reflective exception
            // itself, so the original failure stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so no check happens and the throwable leaves
            // unchanged while the compiler sees no checked exception to declare.
            throw (T) thrown;
        }
    }
}
