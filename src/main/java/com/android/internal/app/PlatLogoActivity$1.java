/*
 * Draws a view whose lower half holds a horizontal gradient overlaid by a filled four-sided shadow
 * shape, and gives itself an outline covering that lower half once attached to a window. The
 * constructor first fills the per-object data through the "initializing" call site. The
 * constructor, onAttachedToWindow and onDraw then each forward through a call site from
 * Robolectric's InvokeDynamicSupport bootstrap to a private body method. Call sites and handles
 * are resolved lazily and cached in Linkage.cells, nine slots shared by all instances, where a
 * LinkageError is stored and rethrown on every later call. The Paint and Path made by the
 * constructor body are reused by each onDraw.
 */
package com.android.internal.app;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * View subclass implementing ShadowedObject; size, passed to the constructor, sets how far down
 * the shadow shape reaches.
 */
public class PlatLogoActivity$1 extends View implements ShadowedObject {
    /**
     * Per-object data, written once by $$robo$init from the initializing call site.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Reused for the shadow fill on each draw; created by the linked constructor body.
     */
    Paint mPaint;
    /**
     * Rebuilt on each onDraw; reset first so outlines from earlier frames do not accumulate.
     */
    Path mShadow;
    PlatLogoActivity activity;
    /**
     * Stored before any linked call; onDraw uses size/2 as the depth of the shadow's left edge.
     */
    int size;

    /**
     * Allocates the Paint and Path; activity and size have already been stored by the Java
     * constructor.
     */
    private void $$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(PlatLogoActivity activity, android.content.Context context, int size) {
        mPaint = new Paint();
        mShadow = new Path();
    }

    /**
     * Clears the will-not-draw flag so onDraw is invoked, then installs an outline provider that
     * reads this view's size, giving the lower-half outline.
     */
    private final void $$robo$$com_android_internal_app_PlatLogoActivity_1$onAttachedToWindow() {
        super.onAttachedToWindow();
        setWillNotDraw(false);
        setOutlineProvider(new PlatLogoActivity$1$1(this));
    }

    private final void $$robo$$com_android_internal_app_PlatLogoActivity_1$onDraw(android.graphics.Canvas canvas) {
      // Width and height come from the canvas, not the view; h is half the canvas height by
      // integer division, so a 401-pixel canvas gives 200.
      final int w = canvas.getWidth();
      final int h = canvas.getHeight()/2;
      // Shifts the origin down by h so the gradient at (0, 0, w, h) and the shadow land in the
      // lower half.
      canvas.translate(0, h);

      // A new drawable each frame; its colors run left to right from the first value to the
      // second, with the gradient center set at three quarters of the width.
      final GradientDrawable gr = new GradientDrawable();
      gr.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
      gr.setGradientCenter(0.75f*w, 0);
      gr.setColors(new int[]{0xffffffff, 0xffaaaaaa});
      gr.setBounds(0, 0, w, h);
      gr.draw(canvas);

      // The shadow uses the gradient's end color.
      mPaint.setColor(0xffaaaaaa);
      mShadow.reset();
      // Corners in order: top-left, top-right, right edge at size/2 + 1.5w, left edge at size/2;
      // with w 200 and size 300 they are (0,0), (200,0), (200,450), (0,150), sloping down to the
      // right.
      mShadow.moveTo(0,0);
      mShadow.lineTo(w, 0);
      // size/2 is integer division before the float sum, so size 301 gives 150, not 150.5.
      mShadow.lineTo(w,size/2 + w*1.5f);
      mShadow.lineTo(0,size/2);
      mShadow.close();

      canvas.drawPath(mShadow, mPaint);
    }

    private void __constructor__(PlatLogoActivity activity, Context context, int size) {
        {
            $$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__(activity, context, size);
        }
    }

    /**
     * super(context) must come first; then activity and size are stored and the data initialized
     * before linkConstructor runs the body that creates mPaint and mShadow, which onDraw uses.
     */
    PlatLogoActivity$1(PlatLogoActivity activity, Context context, int size) {
        super(context);
        this.activity = activity;
        this.size = size;
        $$robo$init();
        linkConstructor(this, activity, context, size);
    }

    @Override
    public void onAttachedToWindow() {
        // Dispatches through the call site in cell 3 to the private body, which itself calls
        // super.onAttachedToWindow.
        linkAttachedToWindow(this);
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        // Cell 5 call site; the canvas passes straight to the private drawing body.
        linkOnDraw(this, canvas);
    }

    /**
     * Guarded by null so only the first call stores a value.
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
         * Nine fixed slots: 0 and 2 constructor site and body, 3 and 4 onAttachedToWindow, 5 and 6
         * onDraw, 7 and 8 initializing and bootstrapInit, and 1 the bootstrap handle used by the
         * sites in 0, 3 and 5.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(9);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // The first stored entry wins; a thread that loses the race returns the winner's entry
            // instead of its own.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        java.lang.Object get() {
            if (this.error != null) {
                // A stored LinkageError is thrown again, the same object, on every access.
                throw this.error;
            }
            return this.value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                // Runs the bootstrap with lookup, name, expected type and extras in that order, so
                // arguments[2] is the expected type.
                java.lang.Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type, because
                // callers invoke it with invokeExact.
                if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                // Non-Error throwables, including the two thrown above, surface as
                // BootstrapMethodError, a LinkageError that the link methods cache.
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

        static java.lang.LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, without a new wrapper.
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)thrown.getCause();
            }
            // Default when none of the three checks below match; each matching check replaces it,
            // and at most one can match since the three exception classes are unrelated.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            // Relies on erasure: T becomes Throwable, so the cast is not checked and checked
            // exceptions from a target pass out undeclared.
            throw (T)thrown;
        }
    }

    /**
     * Cell 0: the site is built from the bootstrap handle, this class's lookup, name
     * __constructor__, the four-parameter type and the body handle; any LinkageError while
     * building it, including one cached in cell 1 or 2, is cached here.
     */
    private static void linkConstructor(PlatLogoActivity$1 view, PlatLogoActivity activity, Context context, int size) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", linkConstructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // The argument types match linkConstructorType, which site() verified, as invokeExact
        // requires; size is passed as an unboxed int.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(view, activity, context, size);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1, shared by the three sites built with the five-argument bootstrap.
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
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
    }

    private static MethodType linkConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1.class, PlatLogoActivity.class, Context.class, int.class});
    }

    /**
     * findSpecial adds the receiver, turning (activity, context, size) void into the call site's
     * four-parameter shape.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1$__constructor__", constructorHandleType(), PlatLogoActivity$1.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity.class, Context.class, int.class});
    }

    /**
     * Cell 3, resolved by the same steps as linkConstructor and bound to the onAttachedToWindow
     * body in cell 4.
     */
    private static void linkAttachedToWindow(PlatLogoActivity$1 view) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAttachedToWindow", linkAttachedToWindowType(), attachedToWindowHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(view);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType linkAttachedToWindowType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1.class});
    }

    private static MethodHandle attachedToWindowHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1$onAttachedToWindow", attachedToWindowHandleType(), PlatLogoActivity$1.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType attachedToWindowHandleType() {
        // No parameters: the receiver that findSpecial adds is the only argument, matching
        // linkAttachedToWindowType.
        return MethodType.methodType(void.class, new Class<?>[] {});
    }

    /**
     * Cell 5, bound to the drawing body handle in cell 6.
     */
    private static void linkOnDraw(PlatLogoActivity$1 view, android.graphics.Canvas canvas) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onDraw", linkOnDrawType(), onDrawHandle(), 0), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(view, canvas);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType linkOnDrawType() {
        return MethodType.methodType(void.class, new Class<?>[] {PlatLogoActivity$1.class, android.graphics.Canvas.class});
    }

    private static MethodHandle onDrawHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(PlatLogoActivity$1.class, "$$robo$$com_android_internal_app_PlatLogoActivity_1$onDraw", onDrawHandleType(), PlatLogoActivity$1.class), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType onDrawHandleType() {
        return MethodType.methodType(void.class, new Class<?>[] {android.graphics.Canvas.class});
    }

    /**
     * Cell 7, built with bootstrapInit and three bootstrap arguments only; the returned object
     * becomes __robo_data__.
     */
    private static java.lang.Object linkInitializing(PlatLogoActivity$1 view) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(view);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8, looked up against bootstrapInit with the three-parameter bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[] {PlatLogoActivity$1.class});
    }
}
