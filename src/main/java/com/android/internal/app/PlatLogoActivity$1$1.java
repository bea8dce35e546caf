/*
 * Supplies an outline covering the lower half of its parent view, and routes each call through a
 * cached method-handle chain built by Robolectric's InvokeDynamicSupport. The parent-taking
 * constructor stores the parent and fills the per-object data through the "initializing" call
 * site. It then runs the constructor body through a second call site, and getOutline forwards the
 * same way to the private body that sets the rectangle. Each call site and each bootstrap or
 * target handle is resolved on first use and kept in one slot of Linkage.cells, which all
 * instances share. Later calls therefore skip the lookup, and a failed lookup rethrows the same
 * LinkageError every time.
 */
package com.android.internal.app;

import android.view.ViewOutlineProvider;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends ViewOutlineProvider and implements ShadowedObject, whose $$robo$getData hands back the
 * per-object data held in __robo_data__.
 */
public class PlatLogoActivity$1$1 extends ViewOutlineProvider implements ShadowedObject {
    /**
     * Set once by $$robo$init to whatever the initializing call site returns; transient, so Java
     * serialization skips it.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * View whose width and height the outline copies; the constructor assigns it before the linked
     * constructor body runs.
     */
    PlatLogoActivity$1 parent;

    /**
     * Does nothing with the parent, because the Java constructor has already stored it in the
     * field.
     */
    private void $$robo$$com_android_internal_app_PlatLogoActivity_1_1$__constructor__(PlatLogoActivity$1 parent) {
    }

    /**
     * Ignores the view argument and sizes the rectangle from parent: a 300 by 400 parent gives
     * left 0, top 200, right 300, bottom 400, the lower half; an odd height such as 401 gives top
     * 200 by integer division.
     */
    private final void $$robo$$com_android_internal_app_PlatLogoActivity_1_1$getOutline(android.view.View view, android.graphics.Outline outline) {
      outline.setRect(0, parent.getHeight() / 2, parent.getWidth(), parent.getHeight());
    }

    private void __constructor__(PlatLogoActivity$1 parent) {
        {
            $$robo$$com_android_internal_app_PlatLogoActivity_1_1$__constructor__(parent);
        }
    }

    /**
     * Order matters: the parent is stored and the data initialized before linkConstructor runs the
     * body through its call site.
     */
    PlatLogoActivity$1$1(PlatLogoActivity$1 parent) {
        super();
        this.parent = parent;
        $$robo$init();
        linkConstructor(this, parent);
    }

    @Override
    public void getOutline(android.view.View view, android.graphics.Outline outline) {
        // Forwards to the private body through the call site in cell 3, passing view and outline
        // unchanged.
        linkGetOutline(this, view, outline);
    }

    /**
     * Runs only the data initialization; no linked constructor body is invoked and parent keeps
     * its default.
     */
    public PlatLogoActivity$1$1() {
        $$robo$init();
    }

    /**
     * The null check makes repeated calls harmless: only the first stores the initializing result
     * and later calls keep it.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    @java.lang.Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Caches each resolved handle or call site, or the linkage error that resolving it raised.
    private static final class Linkage {
        /**
         * Seven fixed slots: 0 constructor call site, 1 bootstrap handle, 2 constructor body
         * handle, 3 getOutline call site, 4 getOutline body handle, 5 initializing call site, 6
         * bootstrapInit handle; static, so every instance shares them.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when two threads resolve at once the
         * first entry wins and both return that stored entry.
         */
        static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * Replays a cached failure by throwing the same error object on each call; otherwise
         * returns the resolved value.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments reach the bootstrap in order: lookup, name, expected MethodType, then any
         * extra values, so index 2 is the type the caller will invoke with.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // Checking the target type against the requested one here lets callers use
                // invokeExact later, which demands an exact type match.
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error error) {
                // Errors, LinkageErrors from the bootstrap among them, propagate as they are; only
                // other throwables, such as the ClassCastException and WrongMethodTypeException
                // above, are wrapped in BootstrapMethodError.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective lookup exception into a LinkageError: a LinkageError cause is
         * returned itself, otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts and anything else to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)thrown.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause if it has one, else the exception itself; a
            // cause-less NoSuchMethodException yields a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            // The cast to the type variable is unchecked, so the throwable leaves unchanged; the
            // RuntimeException return type only lets callers write throw pass(...) so the compiler
            // sees the path end.
            throw (T)thrown;
        }
    }

    /**
     * Resolves cell 0 once, giving the bootstrap this class's lookup, the name __constructor__,
     * the (provider, parent) void type, the body handle and 0. A LinkageError from any step, even
     * one cached by bootstrapHandle or constructorHandle, is stored in cell 0 so later
     * constructions rethrow it.
     */
    private static void linkConstructor(PlatLogoActivity$1$1 provider, PlatLogoActivity$1 parent) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", linkConstructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to match the call site type exactly, and
        // site() already checked that the target has linkConstructorType; anything the body throws
        // leaves unwrapped through pass.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(provider, parent);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap with bootstrapType's signature and caches
     * the handle, or the converted failure, in cell 1; the constructor and getOutline sites share
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters (Lookup, String, MethodType, MethodHandle, int) returning CallSite,
        // matching the five values each site() call for cells 0 and 3 passes.
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }

    private static MethodType linkConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1$1.class, PlatLogoActivity$1.class});
    }

    /**
     * findSpecial with this class as caller binds the private body directly, without virtual
     * dispatch, and adds the receiver as first parameter, so (PlatLogoActivity$1) void becomes the
     * (provider, parent) void shape the call site expects.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$1$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1_1$__constructor__", constructorHandleType(), PlatLogoActivity$1$1.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1.class});
    }

    /**
     * Same steps as linkConstructor on cell 3, with the name getOutline and the body handle from
     * cell 4.
     */
    private static void linkGetOutline(PlatLogoActivity$1$1 provider, android.view.View view, android.graphics.Outline outline) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getOutline", linkGetOutlineType(), getOutlineHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(provider, view, outline);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType linkGetOutlineType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1$1.class, android.view.View.class, android.graphics.Outline.class});
    }

    /**
     * Cell 4: (View, Outline) void plus the receiver that findSpecial adds gives exactly
     * linkGetOutlineType.
     */
    private static MethodHandle getOutlineHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$1$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1_1$getOutline", getOutlineHandleType(), PlatLogoActivity$1$1.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType getOutlineHandleType() {
        return MethodType.methodType(void.class, new Class<?>[] {android.view.View.class, android.graphics.Outline.class});
    }

    /**
     * Uses the three-parameter bootstrapInit, so site() receives only lookup, name and type; the
     * call site's result becomes __robo_data__.
     */
    private static java.lang.Object linkInitializing(PlatLogoActivity$1$1 provider) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(provider);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6, resolved like bootstrapHandle but against bootstrapInit and the shorter
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] {PlatLogoActivity$1$1.class});
    }
}
