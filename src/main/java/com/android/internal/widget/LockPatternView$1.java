/*
 * A Runnable that asks a LockPatternView to animate one cell's dot size, passing mDotSizeActivated
 * as the first size and mDotSize as the second. The constructor and run() do not execute their
 * bodies directly. Each one goes through a CallSite that is linked on first use by
 * InvokeDynamicSupport bootstrap methods and is given a findSpecial handle to a private body
 * method. The nested Linkage class keeps each looked-up handle and call site in one seven-slot
 * array that the whole class shares. It also keeps any LinkageError raised while linking, so a
 * failure repeats on every later use. Each instance separately receives per-object data from an
 * "initializing" call site before its constructor call site runs.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$1 implements Runnable, ShadowedObject {

    /**
     * Both fields are set directly by the package-private constructor and stay null when the
     * public no-arg constructor is used.
     */
    LockPatternView view;
    LockPatternView.CellState cellState;

    /**
     * This is the body that constructorHandle binds for slot 0. It has no statements, so the
     * constructor call site never changes a field through it.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_1$__constructor__(LockPatternView view, LockPatternView.CellState state){
    }
    /**
     * This is the body that callbackHandle binds, and run() reaches it only through callbackSite.
     * It passes the view's two dot sizes, the literal 192L, the view's mFastOutSlowInInterpolator,
     * the stored cell and null to startSizeAnimation.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_1$run(){
        view.startSizeAnimation(view.mDotSizeActivated, view.mDotSize, 192L, view.mFastOutSlowInInterpolator, cellState, null);
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state){
        $$robo$$com_android_internal_widget_LockPatternView_1$__constructor__(view, state);
    }

    /**
     * The order matters: the fields are stored first, then the per-instance data is set up, and
     * only then does the constructor call site run, so its target sees a filled-in object.
     */
    LockPatternView$1(LockPatternView view, LockPatternView.CellState state){
        this.view = view;
        this.cellState = state;
        $$robo$init();
constructorSite(this, view, state);    }

    @Override
public void
    run() {
        // The whole callback is handed to callbackSite, which links slot 3 on the first call and
        // then invokes its target with this instance.
        callbackSite(this);
    }
    /**
     * This constructor only sets up per-instance data. It skips constructorSite and leaves view
     * and cellState null.
     */
    public LockPatternView$1(){
        $$robo$init();
    }

    /**
     * Holds the value from the init call site. Because it is transient, Java serialization does
     * not write it.
     */
    public transient Object __robo_data__;
    /**
     * The null check means initSite runs only until it yields a non-null value. A null result is
     * requested again on the next call.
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
    * Each slot of cells holds one Linkage, which carries either a linked value or the LinkageError
    * raised while linking it.
    */
   private static final class Linkage {
        /**
         * The slots are used as follows: 0 is the constructor call site, 1 the bootstrap handle, 2
         * the constructor body handle, 3 the run call site, 4 the run body handle, 5 the init call
         * site and 6 the init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
      
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
      
        /**
         * compareAndSet fills only an empty slot. If two threads link the same slot at once, the
         * first stored Linkage wins, and both get that one back from the following get.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A cached linking failure is rethrown on every access, so a slot that failed once is
         * never linked again.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Calls a bootstrap handle with the lookup, name, type and any extra arguments. The result
         * must be a CallSite whose target type equals parameters[2], the requested MethodType,
         * because callers invoke it with invokeExact. Errors pass through unchanged, and any other
         * Throwable is wrapped in BootstrapMethodError.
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
         * Rethrows any Throwable, checked ones included, without wrapping it. The RuntimeException
         * return type only lets callers write "throw Linkage.pass(ex)", and pass always throws
         * before that outer throw is reached.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
        }

        /**
         * Maps a lookup failure to a LinkageError. An existing LinkageError cause is returned as
         * it is. Otherwise the exception type picks the error, with IncompatibleClassChangeError
         * as the default; for example, a NoSuchMethodException becomes a NoSuchMethodError with
         * the same message.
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
	  // The new error's cause is the underlying cause when there is one, and otherwise the
	  // reflective exception itself.
	  error.initCause((ex.getCause() == null) ? ex : ex.getCause());
          return error;
        }
    }
    /**
     * On the first call this links slot 0 by bootstrapping with "__constructor__",
     * constructorType, the body handle from slot 2 and the int 0. A LinkageError from any of those
     * steps, including the handle lookups, is cached in slot 0 and rethrown on this call and every
     * later one.
     */
    private static void constructorSite(LockPatternView$1 listener, LockPatternView view, LockPatternView.CellState state) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(0, null, ex);
                }
            }

            // invokeExact needs the static types to match constructorType exactly:
            // (LockPatternView$1, LockPatternView, CellState) returning void. Exceptions from the
            // target leave through pass unwrapped.
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener, view, state);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    /**
     * The static InvokeDynamicSupport.bootstrap method is looked up once, and slot 1 keeps either
     * the handle or the mapped error. Slots 0 and 3 both bootstrap through it.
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

    /**
     * These types match the arguments that site passes: the lookup, the name, the MethodType, the
     * body handle and an int.
     */
    private static MethodType bootstrapType() {
            Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
            return MethodType.methodType(CallSite.class, parameters);
        }

    private static MethodType constructorType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$1.class, LockPatternView.class, LockPatternView.CellState.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * findSpecial, with this class as the special caller, binds the private body without virtual
     * dispatch, and the lookup created here has private access. The receiver is prepended, so
     * (LockPatternView, CellState)void becomes (LockPatternView$1, LockPatternView,
     * CellState)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$1.class, "$$robo$$com_android_internal_widget_LockPatternView_1$__constructor__", constructorTargetType(), LockPatternView$1.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(2, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(2, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * The receiver is not listed here because findSpecial adds it.
     */
    private static MethodType constructorTargetType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView.class, LockPatternView.CellState.class };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Works like constructorSite, but for run(): slot 3 is linked with the name "run",
     * callbackType and the slot 4 body handle, and its target is then invoked with the instance.
     */
    private static void callbackSite(LockPatternView$1 listener) {
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", callbackType(), callbackHandle(), 0), null);
                } catch (LinkageError ex) {
                    linked = Linkage.keep(3, null, ex);
                }
            }
            try {
                ((CallSite) linked.get()).getTarget().invokeExact(listener);
            } catch (Throwable ex) {
                throw Linkage.pass(ex);
            }
        }

    private static MethodType callbackType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$1.class };
            return MethodType.methodType(void.class, parameters);
        }

    private static MethodHandle callbackHandle() {
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$1.class, "$$robo$$com_android_internal_widget_LockPatternView_1$run", callbackTargetType(), LockPatternView$1.class), null);
                } catch (ReflectiveOperationException ex) {
                    linked = Linkage.keep(4, null, Linkage.failure(ex));
                } catch (LinkageError ex) {
                    linked = Linkage.keep(4, null, ex);
                }
            }
            return ((MethodHandle) linked.get());
        }

    /**
     * The parameter list is empty because findSpecial adds the receiver, which gives
     * (LockPatternView$1)void and matches callbackType.
     */
    private static MethodType callbackTargetType() {
            Class<?>[] parameters = new Class<?>[] {  };
            return MethodType.methodType(void.class, parameters);
        }

    /**
     * Bootstraps slot 5 with only the name "initializing" and initType, with no body handle. It
     * returns the Object that the target produces for this instance, which $$robo$init stores.
     */
    private static Object initSite(LockPatternView$1 listener) {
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
     * Slot 6 holds the bootstrapInit handle, which takes three arguments instead of the five that
     * bootstrap takes.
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
     * The Object return type matches initSite, whose invokeExact result is returned as an Object.
     */
    private static MethodType initType() {
            Class<?>[] parameters = new Class<?>[] { LockPatternView$1.class };
            return MethodType.methodType(java.lang.Object.class, parameters);
        }
}
