/*
 * An AnimatorListenerAdapter that, when an animation ends, clears the line animator reference held
 * by a LockPatternView cell state. Only onAnimationEnd is overridden, so every other listener
 * callback keeps the adapter's inherited behaviour. The constructor and onAnimationEnd both reach
 * their bodies through CallSites that are linked on first use by InvokeDynamicSupport bootstrap
 * methods and given findSpecial handles to private body methods. The nested Linkage class keeps
 * each linked handle, call site or linking failure in a seven-slot array shared by the whole
 * class, so a failure repeats on each later call. Per-instance data from an "initializing" call
 * site is stored before the constructor call site runs.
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

public class LockPatternView$3 extends AnimatorListenerAdapter implements ShadowedObject {

    /**
     * Both fields are set by the two-argument constructor and stay null under the no-arg
     * constructor.
     */
    LockPatternView view;
    LockPatternView.CellState state;

    /**
     * This is the body bound to the constructor call site. It has no statements, so the
     * constructor call changes no field.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_3$__constructor__(LockPatternView view, LockPatternView.CellState state){
    }
    /**
     * The body touches only state. After it runs, the cell no longer refers to the finished
     * animator, whichever animator triggered the end.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_3$onAnimationEnd(Animator animation){
        state.lineAnimator = null;
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state){
        $$robo$$com_android_internal_widget_LockPatternView_3$__constructor__(view, state);
    }

    /**
     * Fields are stored first, then per-instance data is set up, and then the constructor call
     * site runs, so its target sees both fields already set.
     */
    LockPatternView$3(LockPatternView view, LockPatternView.CellState state){
        this.view = view;
        this.state = state;
        $$robo$init();
constructorSite(this, view, state);    }

    @Override
public void
    onAnimationEnd(Animator animation) {
        // Hands the callback to callbackSite, which links slot 3 once and invokes its target with
        // this listener and the animator.
        callbackSite(this, animation);
    }
    /**
     * This constructor only sets up per-instance data. It skips constructorSite and leaves view
     * and state null.
     */
    public LockPatternView$3(){
        $$robo$init();
    }

    /**
     * Holds the value from the init call site, and it is transient, so Java serialization does not
     * write it.
     */
    public transient Object __robo_data__;
    /**
     * initSite is asked again only while the stored value is still null.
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
    * Each cells slot holds a Linkage that carries either the linked value or the LinkageError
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
         * A slot is filled only while it is empty. When threads race, the first Linkage stored
         * wins, and the follow-up get returns it to all of them.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A cached failure is rethrown on every access, so a failed slot is never linked again.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals parameters[2];
         * invokeExact in the callers relies on that equality. Errors are rethrown as they are, and
         * anything else is wrapped in BootstrapMethodError.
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
         * Throws the given Throwable unchanged, including checked ones. Callers write "throw
         * Linkage.pass(ex)" only so the statement compiles, and the outer throw never runs.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
        }

        /**
         * Maps reflective lookup failures to LinkageErrors. A LinkageError cause is returned
         * directly, the three listed exception types get their matching errors, and any other type
         * gets IncompatibleClassChangeError carrying the same message.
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
	  // Chains the underlying cause when there is one, and otherwise the reflective exception
	  // itself.
	  error.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return error;
        }
    }
    /**
     * On the first call, slot 0 is linked with "__constructor__", constructorType, the slot 2 body
     * handle and 0. A LinkageError from linking or from either handle lookup is cached and
     * rethrown on later calls too.
     */
    private static void constructorSite(LockPatternView$3 listener, LockPatternView view, LockPatternView.CellState state) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(0, null, ex);
                }
            }

            // The static types must equal constructorType exactly, (LockPatternView$3,
            // LockPatternView, CellState)void, for invokeExact to succeed.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, view, state);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * The bootstrap handle is looked up once and shared by slots 0 and 3. Slot 1 keeps either the
     * handle or the mapped error.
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$3.class, LockPatternView.class, LockPatternView.CellState.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * findSpecial binds the private body without virtual dispatch and puts the receiver first, so
     * (LockPatternView, CellState)void becomes constructorType.
     */
    private static MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$3.class, "$$robo$$com_android_internal_widget_LockPatternView_3$__constructor__", constructorTargetType(), LockPatternView$3.class), null);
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
     * Works like constructorSite for onAnimationEnd, using the name "onAnimationEnd", callbackType
     * and the slot 4 body handle.
     */
    private static void callbackSite(LockPatternView$3 listener, Animator animation) {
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
            Class<?>[] parameters = new Class<?>[] { LockPatternView$3.class, Animator.class };
            return MethodType.methodType(void.class, parameters);
        }

    private static MethodHandle callbackHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$3.class, "$$robo$$com_android_internal_widget_LockPatternView_3$onAnimationEnd", callbackTargetType(), LockPatternView$3.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(4, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(4, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * Only the Animator is listed because findSpecial adds the receiver, which yields
     * (LockPatternView$3, Animator)void.
     */
    private static MethodType callbackTargetType() {
            Class<?>[] parameters = new Class<?>[] { Animator.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Bootstraps slot 5 with "initializing" and initType alone, then returns the Object that the
     * target gives for this listener; $$robo$init stores it.
     */
    private static Object initSite(LockPatternView$3 listener) {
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
     * Slot 6 holds the three-argument bootstrapInit handle that only initSite uses.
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
     * Returns Object so that the type matches initSite's invokeExact call, which returns its
     * result as an Object.
     */
    private static MethodType initType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$3.class };
            return MethodType.methodType(java.lang.Object.class, parameters);
        }
}
