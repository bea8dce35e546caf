/*
 * An AnimatorUpdateListener that moves a cell's line end along a straight path from a start point
 * to a target point as its animator advances, then asks the view to redraw. The constructor and
 * onAnimationUpdate do not run their bodies directly. Each goes through a CallSite that is linked
 * on first use by InvokeDynamicSupport bootstrap methods and is given a findSpecial handle to a
 * private body method. The nested Linkage class keeps each handle and call site in one seven-slot
 * array that the whole class shares, and it also keeps any LinkageError from linking, so a failure
 * repeats on later calls. Per-instance data comes from a separate "initializing" call site and is
 * stored before the constructor call site runs.
 */
package com.android.internal.widget;

import android.animation.ValueAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$2 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {

    /**
     * The view and state are set only by the six-argument constructor, and all of these fields
     * keep their defaults under the no-arg constructor.
     */
    LockPatternView view;
    LockPatternView.CellState state;
    float startY;
    float startX;
    float targetY;
    float targetX;

    /**
     * This is the body bound to the constructor call site. It has no statements, so the fields the
     * constructor stored are left as they are.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_2$__constructor__(LockPatternView view, LockPatternView.CellState state, float startX, float targetX, float startY, float targetY){
    }
    /**
     * Blends linearly with the animated fraction t, using (1 - t) * start + t * target. For
     * example, with startX 10, targetX 30 and t 0.25, the result is 7.5 + 7.5 = 15. At t = 0 the
     * line end sits at the start point, and at t = 1 it sits at the target.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_2$onAnimationUpdate(ValueAnimator animation){
        // The animated value arrives as an Object, and the cast unboxes it as a Float. Any other
        // boxed type would throw ClassCastException.
        float t = (float) animation.getAnimatedValue();
        state.lineEndX = ((1.0F - t) * startX) + (t * targetX);
        state.lineEndY = ((1.0F - t) * startY) + (t * targetY);
        // After both coordinates change, a redraw is requested so the new line end is drawn.
        view.invalidate();
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state, float startX, float targetX, float startY, float targetY){
        $$robo$$com_android_internal_widget_LockPatternView_2$__constructor__(view, state, startX, targetX, startY, targetY);
    }

    /**
     * The parameter order here is startX, targetX, startY, targetY, which is not the order the
     * fields are declared in. constructorType lists its four floats in this parameter order.
     * Fields are stored before the init and constructor call sites run, so their targets see a
     * populated object.
     */
    LockPatternView$2(LockPatternView view, LockPatternView.CellState state, float startX, float targetX, float startY, float targetY){
        this.view = view;
        this.state = state;
        this.startX = startX;
        this.targetX = targetX;
        this.startY = startY;
        this.targetY = targetY;
        $$robo$init();
constructorSite(this, view, state, startX, targetX, startY, targetY);    }

    @Override
public void
    onAnimationUpdate(ValueAnimator animation) {
        // Delegates to callbackSite, which links slot 3 once and then invokes its target with this
        // listener and the animator.
        callbackSite(this, animation);
    }
    /**
     * This constructor sets up per-instance data only. It skips constructorSite and leaves every
     * field at its default.
     */
    public LockPatternView$2(){
        $$robo$init();
    }

    /**
     * Holds the value from the init call site, and it is transient, so Java serialization does not
     * write it.
     */
    public transient Object __robo_data__;
    /**
     * initSite runs again only while the stored value is still null.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

   /**
    * Each slot of cells holds one Linkage with either a linked value or the LinkageError from
    * linking it.
    */
   private static final class Linkage {
        /**
         * The slots are 0 for the constructor call site, 1 for the bootstrap handle, 2 for the
         * constructor body, 3 for the update call site, 4 for the update body, 5 for the init call
         * site and 6 for the init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
      
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
      
        /**
         * compareAndSet fills only an empty slot, so when threads race, the first stored Linkage
         * is the one that every caller gets back.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A stored failure is rethrown on each access, and that slot is never linked again.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals parameters[2], the
         * requested type, because callers use invokeExact. Errors pass through as they are, and
         * any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... parameters) {
          try {
            Object callSite =  handle.invokeWithArguments(parameters);
            if (!(callSite instanceof CallSite)) {
              throw new ClassCastException();
            }
            if (!((CallSite) callSite).getTarget().type().equals(parameters[2])) {
              throw new WrongMethodTypeException();
            }
	    return callSite;
          } catch (Error ex) {
            throw ex;
          } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
          }
        }

        static Object constant(MethodHandle handle, Object... parameters) {
          try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
	      throw new BootstrapMethodError();
	    }
	    return MethodHandles.identity((Class<?>) parameters[2]).invoke(handle.invokeWithArguments(parameters));
          } catch (Error ex) {
            throw ex;
          } catch (Throwable ex) {
            throw new BootstrapMethodError(ex);
          }
        }

        /**
         * Throws any Throwable unwrapped, checked ones included. The return type exists only so
         * callers can write "throw Linkage.pass(ex)"; that statement's own throw is never reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
        }

        /**
         * Converts a lookup failure into a LinkageError. A LinkageError cause is reused. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
	  if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
	  }
	  LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
	  if (ex instanceof IllegalAccessException) {
	    error = new IllegalAccessError(ex.getMessage());
	  }
	  if (ex instanceof NoSuchMethodException) {
	    error = new NoSuchMethodError(ex.getMessage());
	  }
	  if (ex instanceof NoSuchFieldException) {
	    error = new NoSuchFieldError(ex.getMessage());
	  }
	  // The cause is the wrapped exception's own cause when one exists, and otherwise the
	  // reflective exception itself.
	  error.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return error;
        }
    }
    /**
     * Links slot 0 on the first call with "__constructor__", constructorType, the slot 2 body
     * handle and 0, and any LinkageError from that is cached and rethrown. The target is then
     * invoked with the listener, the view, the state and the four floats.
     */
    private static void constructorSite(LockPatternView$2 listener, LockPatternView view, LockPatternView.CellState state, float startX, float targetX, float startY, float targetY) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(0, null, ex);
                }
            }

            // invokeExact needs these static types to match exactly: three references and four
            // floats, returning void. Exceptions from the target pass through unwrapped.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, view, state, startX, targetX, startY, targetY);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once, keeping either the handle or the mapped error
     * in slot 1. Slots 0 and 3 share it.
     */
    private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(1, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(1, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    private static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
            return MethodType.methodType(CallSite.class, parameters);
        }

    private static MethodType constructorType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$2.class, LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver. This
     * turns constructorTargetType into (LockPatternView$2, LockPatternView, CellState, float
     * x4)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$2.class, "$$robo$$com_android_internal_widget_LockPatternView_2$__constructor__", constructorTargetType(), LockPatternView$2.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(2, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(2, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    private static MethodType constructorTargetType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Works like constructorSite for updates: slot 3 is linked with "onAnimationUpdate",
     * callbackType and the slot 4 body handle.
     */
    private static void callbackSite(LockPatternView$2 listener, ValueAnimator animation) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate", callbackType(), callbackHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(3, null, ex);
                }
            }
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, animation);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    private static MethodType callbackType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$2.class, ValueAnimator.class };
            return MethodType.methodType(void.class, parameters);
        }

    private static MethodHandle callbackHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$2.class, "$$robo$$com_android_internal_widget_LockPatternView_2$onAnimationUpdate", callbackTargetType(), LockPatternView$2.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(4, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(4, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * Only the animator is listed here, because findSpecial adds the receiver and so matches
     * callbackType.
     */
    private static MethodType callbackTargetType() {
            Class<?>[] parameters = new Class<?>[] { ValueAnimator.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Bootstraps slot 5 with only the name "initializing" and initType, with no body handle, and
     * returns the target's Object for this listener.
     */
    private static Object initSite(LockPatternView$2 listener) {
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(5, null, ex);
                }
            }
            try {
                return ((CallSite) linked.get()).getTarget().invokeExact(listener);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * Slot 6 holds the three-argument bootstrapInit handle that initSite uses.
     */
    private static MethodHandle initBootstrapHandle() {
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(6, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(6, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    private static MethodType initBootstrapType() {
            Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
            return MethodType.methodType(CallSite.class, parameters);
        }

    /**
     * The Object return type matches initSite's invokeExact call, whose result is returned as an
     * Object.
     */
    private static MethodType initType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$2.class };
            return MethodType.methodType(java.lang.Object.class, parameters);
        }
}
