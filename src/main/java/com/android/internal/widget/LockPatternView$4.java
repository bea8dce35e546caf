/*
 * An AnimatorUpdateListener that copies its animator's current value into a LockPatternView cell's
 * size and requests a redraw on each frame. The constructor and onAnimationUpdate reach their
 * bodies only through CallSites that are linked on first use by InvokeDynamicSupport bootstrap
 * methods and handed findSpecial handles to private body methods. The nested Linkage class keeps
 * each handle, call site or linking error in a seven-slot array shared by the whole class. Because
 * errors are kept, a link that fails once fails the same way on every later call. Per-instance
 * data comes from an "initializing" call site and is stored before the constructor call site runs.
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

public class LockPatternView$4 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {

    /**
     * Both fields are assigned by the two-argument constructor and remain null under the no-arg
     * constructor.
     */
    LockPatternView view;
    LockPatternView.CellState state;

    /**
     * This is the body bound to the constructor call site. It has no statements, so linking it
     * changes nothing on the object.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_4$__constructor__(LockPatternView view, LockPatternView.CellState state){
    }
    /**
     * The cell's size follows the animator directly. For example, an animated value of 12.5f makes
     * state.size 12.5, and the invalidate that follows redraws the cell at that size.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_4$onAnimationUpdate(ValueAnimator animation){
        // getAnimatedValue returns an Object, and the cast unboxes it as a Float. Another boxed
        // type would throw ClassCastException.
        state.size = (float) animation.getAnimatedValue();
        view.invalidate();
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state){
        $$robo$$com_android_internal_widget_LockPatternView_4$__constructor__(view, state);
    }

    /**
     * Fields are stored before per-instance init and before the constructor call site, so the
     * linked target sees a populated object.
     */
    LockPatternView$4(LockPatternView view, LockPatternView.CellState state){
        this.view = view;
        this.state = state;
        $$robo$init();
constructorSite(this, view, state);    }

    @Override
public void
    onAnimationUpdate(ValueAnimator animation) {
        // Hands the update to callbackSite, which links slot 3 once and invokes its target with
        // this listener and the animator.
        callbackSite(this, animation);
    }
    /**
     * This constructor sets up per-instance data only. It skips constructorSite and leaves view
     * and state null.
     */
    public LockPatternView$4(){
        $$robo$init();
    }

    /**
     * Holds the value produced by the init call site, and it is transient, so Java serialization
     * does not write it.
     */
    public transient Object __robo_data__;
    /**
     * initSite runs again only while no non-null value has been stored.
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
    * Each cells slot keeps one Linkage, which holds either a linked value or the LinkageError from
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
         * Only an empty slot is filled, so in a race the first stored Linkage wins, and each
         * caller reads back that same one.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A stored failure is thrown again on each access instead of the slot being linked a
         * second time.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals parameters[2], the
         * requested type, since callers use invokeExact. Errors propagate as they are, and other
         * Throwables become BootstrapMethodError.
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
         * Rethrows any Throwable without wrapping, checked ones included. The RuntimeException
         * return type lets callers write "throw Linkage.pass(ex)", and that outer throw is never
         * reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. An existing LinkageError cause
         * is reused; otherwise, for example, an IllegalAccessException becomes an
         * IllegalAccessError with the same message, and unlisted types become
         * IncompatibleClassChangeError.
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
	  // The cause is the underlying cause when one exists, and otherwise the reflective exception
	  // itself.
	  error.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return error;
        }
    }
    /**
     * On the first call, slot 0 is linked with "__constructor__", constructorType, the slot 2 body
     * handle and 0. Any LinkageError raised along the way is cached and rethrown on every later
     * call.
     */
    private static void constructorSite(LockPatternView$4 listener, LockPatternView view, LockPatternView.CellState state) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(0, null, ex);
                }
            }

            // invokeExact needs the static types to be exactly (LockPatternView$4,
            // LockPatternView, CellState)void, and exceptions from the target pass through pass
            // unwrapped.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, view, state);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * InvokeDynamicSupport.bootstrap is looked up once, and slot 1 caches the handle or the mapped
     * error for slots 0 and 3.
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$4.class, LockPatternView.class, LockPatternView.CellState.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver, so
     * the handle's type equals constructorType.
     */
    private static MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$4.class, "$$robo$$com_android_internal_widget_LockPatternView_4$__constructor__", constructorTargetType(), LockPatternView$4.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(2, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(2, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    private static MethodType constructorTargetType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView.class, LockPatternView.CellState.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Follows the same scheme as constructorSite: slot 3 is linked with "onAnimationUpdate",
     * callbackType and the slot 4 body handle, then its target is invoked.
     */
    private static void callbackSite(LockPatternView$4 listener, ValueAnimator animation) {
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$4.class, ValueAnimator.class };
            return MethodType.methodType(void.class, parameters);
        }

    private static MethodHandle callbackHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$4.class, "$$robo$$com_android_internal_widget_LockPatternView_4$onAnimationUpdate", callbackTargetType(), LockPatternView$4.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(4, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(4, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * Only the ValueAnimator is listed, because findSpecial adds the receiver to give
     * (LockPatternView$4, ValueAnimator)void.
     */
    private static MethodType callbackTargetType() {
            Class<?>[] parameters = new Class<?>[] { ValueAnimator.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Bootstraps slot 5 with "initializing" and initType, with no body handle, and returns the
     * Object that the target yields for this listener.
     */
    private static Object initSite(LockPatternView$4 listener) {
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
     * Slot 6 caches the bootstrapInit handle, whose type has three arguments, unlike bootstrap's
     * five.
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
     * The Object return type matches the invokeExact call in initSite, whose result is returned as
     * an Object.
     */
    private static MethodType initType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$4.class };
            return MethodType.methodType(java.lang.Object.class, parameters);
        }
}
