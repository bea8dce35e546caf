/*
 * Handles the owner's UI messages on a Handler. It can dismiss and clear the dialog, refresh
 * silent mode and the adapter, or show the dialog through handleShow. handleMessage and the
 * constructor each pass through a java.lang.invoke call site made by Robolectric's
 * InvokeDynamicSupport and cached in the shared Linkage cells, and per-instance data comes from a
 * separate init call site. The private methods handed to the bootstrap hold the bodies, and the
 * message body reads and writes the owner's mDialog and mAdapter fields directly. A cell that
 * failed to link keeps its error, so later calls fail the same way.
 */
package com.android.internal.policy.impl;

import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by returning the object that the init call site created for this
 * instance.
 */
public class GlobalActions$11 extends Handler implements ShadowedObject {
    /**
     * Owner whose dialog and adapter the message body uses; only the one-argument constructor sets
     * it.
     */
    GlobalActions globalActions;
    /**
     * Creates the per-instance data, but links no constructor site and leaves globalActions null.
     */
    public GlobalActions$11() { $$robo$init(); }
    /**
     * Runs the init site at most once per instance, while __robo_data__ is null; a later call
     * keeps the first object.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = this.initSite();
        }
    }
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Null until $$robo$init runs; being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * On first use, links cell 5 through bootstrapInit with the name "initializing", then invokes
     * the target with this. invokeExact requires exactly the (GlobalActions$11)Object type from
     * initType().
     */
    private final Object initSite() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(),
                    MethodHandles.lookup(), "initializing",
                    initType()), null);
            } catch (LinkageError e) {
                // The linking error is cached in cell 5, so every later instance rethrows it from
                // get().
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable thrown) {
            // Rethrows the target's failure as is, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrapInit once and caches the handle, or the
     * mapped error, in cell 6.
     */
    private static final MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapInitType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType initType() {
        final Class<?>[] parameters = {GlobalActions$11.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Cell layout: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * handleMessage site, 4 handleMessage body handle, 5 init site, 6 init bootstrap handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored at an index is kept. The value returned is whatever that
         * cell holds after the attempt, so racing threads agree on one entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Worked case: for handleMessage, args are (lookup, "handleMessage", (GlobalActions$11,
         * Message)void, body handle, 0), so args[2] is the type the returned site's target must
         * equal. A mismatch throws WrongMethodTypeException, which is wrapped in
         * BootstrapMethodError, while Errors pass through.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and Lookup first; otherwise it throws a
         * BootstrapMethodError with no cause. The bootstrap's result is passed through identity on
         * args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 &&
                        bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            throw new BootstrapMethodError();
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * instead.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The cause keeps the deeper failure when there is one, or else the reflective
            // exception itself.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Sets the owner and creates the per-instance data before the constructor site runs, so both
     * exist by the time its target is called.
     */
    GlobalActions$11(GlobalActions actions) {
        super();
        this.globalActions = actions;
        $$robo$init();
        constructorSite(this, actions);
    }
    @Override
    public void handleMessage(final Message msg) {
        // Every message, whatever its what value, goes through the cached handleMessage site.
        handleMessageSite(this, msg);
    }
    /**
     * On first use, links cell 3 with the name "handleMessage", the (GlobalActions$11,
     * Message)void type, the body handle from cell 4 and the int 0.
     */
    private static void handleMessageSite(GlobalActions$11 instance,
            Message msg) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "handleMessage",
                    handleMessageType(),
                    handleMessageImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, msg);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final MethodType handleMessageType() {
        final Class<?>[] parameters = {GlobalActions$11.class, Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as caller, reaches the private body directly and adds the
     * receiver. This turns (Message)void into (GlobalActions$11, Message)void, so site() accepts
     * it.
     */
    private static final MethodHandle handleMessageImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(GlobalActions$11.class,
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_11$handleMessage",
                    handleMessageImplType(), GlobalActions$11.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType handleMessageImplType() {
        final Class<?>[] parameters = {Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Reads only msg.what and dispatches on the owner's message constants; globalActions must be
     * non-null for any handled case.
     */
    private final void $$robo$$com_android_internal_policy_impl_GlobalActions_11$handleMessage(final Message msg) {
        // Any other what value is ignored.
        switch (msg.what) {
            case GlobalActions.MESSAGE_DISMISS: {
                // The dialog is cleared after dismiss, so a repeated dismiss finds null and does
                // nothing.
                if (this.globalActions.mDialog != null) {
                    this.globalActions.mDialog.dismiss();
                    this.globalActions.mDialog = null;
                }
                break;
            }
            case GlobalActions.MESSAGE_REFRESH: {
                // Silent mode is refreshed before the adapter is notified, so views rebuilt after
                // notifyDataSetChanged reflect the new state.
                this.globalActions.refreshSilentMode();
                this.globalActions.mAdapter.notifyDataSetChanged();
                break;
            }
            case GlobalActions.MESSAGE_SHOW: {
                this.globalActions.handleShow();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Same pattern as handleMessageSite, on cell 0, with the name "__constructor__", the
     * (GlobalActions$11, GlobalActions)void type and the body handle from cell 2.
     */
    private static void constructorSite(GlobalActions$11 instance, GlobalActions actions) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                    MethodHandles.lookup(), "__constructor__",
                    constructorType(),
                    constructorImplHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, actions);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared bootstrap for both call sites, resolved once into cell 1; its type adds a
     * MethodHandle and an int to the lookup, name and type.
     */
    private static final MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
            MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static final MethodType constructorType() {
        final Class<?>[] parameters = {GlobalActions$11.class, GlobalActions.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Resolves the empty constructor body. With the receiver prepended, its type is
     * (GlobalActions$11, GlobalActions)void, equal to constructorType.
     */
    private static final MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(GlobalActions$11.class,
                    "$$robo$$com_android_internal_policy_impl_GlobalActions_11$__constructor__",
                    constructorImplType(), GlobalActions$11.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType constructorImplType() {
        final Class<?>[] parameters = {GlobalActions.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Does nothing, since the real constructor has already stored the owner.
     */
    private void $$robo$$com_android_internal_policy_impl_GlobalActions_11$__constructor__(final GlobalActions actions) {
    }

    private void __constructor__(GlobalActions actions) {
        $$robo$$com_android_internal_policy_impl_GlobalActions_11$__constructor__(actions);
    }

}
