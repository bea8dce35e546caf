/*
 * An AnimatorListenerAdapter that runs a caller-supplied Runnable when an animation ends. Only
 * onAnimationEnd is overridden, and every other listener callback keeps the adapter's inherited
 * behaviour. The constructor and onAnimationEnd reach their bodies through CallSites that are
 * linked on first use by InvokeDynamicSupport bootstrap methods and given findSpecial handles to
 * private body methods. The nested Linkage class caches each handle, call site or linking error in
 * a seven-slot array shared by the whole class, so a failed link keeps failing on later calls.
 * Per-instance data from an "initializing" call site is set before the constructor call site runs.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$5 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * Both fields are stored by the two-argument constructor and are null after the no-arg
     * constructor.
     */
    LockPatternView view;
    Runnable endRunnable;

    /**
     * This is the body bound to the constructor call site. It has no statements, so the fields the
     * constructor already stored are not touched.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_5$__constructor__(LockPatternView view, Runnable endRunnable){
    }
    /**
     * Runs the stored Runnable once for each end event that reaches this body. A null endRunnable
     * would throw NullPointerException here, and any exception from run() propagates out of
     * onAnimationEnd.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_5$onAnimationEnd(Animator animation){
        endRunnable.run();
    }

    private void __constructor__(LockPatternView view, Runnable endRunnable){
        $$robo$$com_android_internal_widget_LockPatternView_5$__constructor__(view, endRunnable);
    }

    /**
     * The fields come first, then per-instance init, then the constructor call site, so the linked
     * target sees both fields set.
     */
    LockPatternView$5(LockPatternView view, Runnable endRunnable){
        this.view = view;
        this.endRunnable = endRunnable;
        $$robo$init();
constructorSite(this, view, endRunnable);    }

    @Override
public void
    onAnimationEnd(Animator animation) {
        // Hands the end event to callbackSite, which links slot 3 once and invokes its target with
        // this listener and the animator.
        callbackSite(this, animation);
    }
    /**
     * This constructor only sets up per-instance data. It skips constructorSite and leaves view
     * and endRunnable null.
     */
    public LockPatternView$5(){
        $$robo$init();
    }

    /**
     * Holds the value from the init call site, and it is transient, so Java serialization does not
     * write it.
     */
    public transient Object __robo_data__;
    /**
     * Once a non-null value is stored, later calls return without calling initSite.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    @Override
public Object $$robo$getData() {
        return __robo_data__;
    }

   /**
    * Each cells slot keeps one Linkage, which holds either a linked value or the LinkageError
    * raised while linking it.
    */
   private static final class Linkage {
        /**
         * The slots are 0 for the constructor call site, 1 for the bootstrap handle, 2 for the
         * constructor body, 3 for the end call site, 4 for the end body, 5 for the init call site
         * and 6 for the init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
      
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
      
        /**
         * compareAndSet writes only into an empty slot, so when threads race to link, all of them
         * get back the first stored Linkage.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * Rethrows a stored linking error on each access, so that slot is never retried.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals parameters[2], because
         * callers invoke it with invokeExact. Errors are rethrown as they are, and other
         * Throwables are wrapped in BootstrapMethodError.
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
         * Throws the argument unchanged, checked exceptions included. Its RuntimeException return
         * type only lets callers write "throw Linkage.pass(ex)"; the outer throw never executes.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
        }

        /**
         * Maps a lookup failure to a LinkageError. A LinkageError cause is returned directly.
         * Otherwise a NoSuchFieldException, for example, becomes a NoSuchFieldError with the same
         * message, and unlisted types become IncompatibleClassChangeError.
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
	  // Chains the underlying cause when one is present, and otherwise the reflective exception
	  // itself.
	  error.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return error;
        }
    }
    /**
     * Links slot 0 on the first call with "__constructor__", constructorType, the slot 2 body
     * handle and 0. Any LinkageError raised during that, including one from the handle lookups, is
     * cached and rethrown later.
     */
    private static void constructorSite(LockPatternView$5 listener, LockPatternView view, Runnable endRunnable) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(0, null, ex);
                }
            }

            // The static types must be exactly (LockPatternView$5, LockPatternView, Runnable)void
            // for invokeExact, and exceptions from the target pass through unwrapped.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, view, endRunnable);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * InvokeDynamicSupport.bootstrap is looked up once, and slot 1 keeps the handle or the mapped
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$5.class, LockPatternView.class, Runnable.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * findSpecial binds the private body without virtual dispatch and prepends the receiver, which
     * turns (LockPatternView, Runnable)void into constructorType.
     */
    private static MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$5.class, "$$robo$$com_android_internal_widget_LockPatternView_5$__constructor__", constructorTargetType(), LockPatternView$5.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(2, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(2, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    private static MethodType constructorTargetType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView.class, Runnable.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Same scheme as constructorSite: slot 3 is linked with "onAnimationEnd", callbackType and the
     * slot 4 body handle, then its target is invoked with the listener and the animator.
     */
    private static void callbackSite(LockPatternView$5 listener, Animator animation) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", callbackType(), callbackHandle(), 0), null);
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$5.class, Animator.class };
            return MethodType.methodType(void.class, parameters);
        }

    private static MethodHandle callbackHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$5.class, "$$robo$$com_android_internal_widget_LockPatternView_5$onAnimationEnd", callbackTargetType(), LockPatternView$5.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(4, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(4, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * Only the Animator is listed because findSpecial adds the receiver, which gives
     * (LockPatternView$5, Animator)void.
     */
    private static MethodType callbackTargetType() {
            Class<?>[] parameters = new Class<?>[] { Animator.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Bootstraps slot 5 with "initializing" and initType, with no body handle, and returns the
     * Object that the target gives for this listener; $$robo$init keeps it.
     */
    private static Object initSite(LockPatternView$5 listener) {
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
     * Slot 6 caches the bootstrapInit handle, whose type takes three arguments instead of
     * bootstrap's five.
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
     * The Object return type lets initSite's invokeExact call, whose result is returned as an
     * Object, match the target type exactly.
     */
    private static MethodType initType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$5.class };
            return MethodType.methodType(java.lang.Object.class, parameters);
        }
}
