/*
 * Restores a disappearing child view once its animation ends, then tells any transition listeners,
 * with every call routed through Robolectric. The constructor and onAnimationEnd do no work
 * directly. Each passes its arguments to a static invoker. The invoker resolves a call site once
 * through InvokeDynamicSupport, offering the matching private $$robo$$ method as the candidate
 * target, and then calls the site's target. Handles, call sites and resolution errors are cached
 * per slot in the shared Linkage.cells array, so only the first call per slot pays for the lookup.
 * Each instance gets its __robo_data__ from an initializing call site before the constructor body
 * is dispatched.
 */
package android.animation;

import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LayoutTransition$6 extends AnimatorListenerAdapter implements ShadowedObject {
  public transient Object __robo_data__;
  View child;
  ViewGroup parent;
  float preAnimAlpha;
  LayoutTransition layoutTransition;

  /**
   * The body is empty because the real constructor has already stored all four fields before
   * dispatching here.
   */
  private void $$robo$$android_animation_LayoutTransition_6$__constructor__(LayoutTransition layoutTransition, View child, float preAnimAlpha, ViewGroup parent) {}
  
  /**
   * The child leaves the disappearing set first, and its pre-animation alpha is restored before
   * any listener runs. That way each endTransition callback sees the view in its final state.
   */
  private final void $$robo$$android_animation_LayoutTransition_6$onAnimationEnd(Animator animation) {
    this.layoutTransition.currentDisappearingAnimations.remove(this.child);
    this.child.setAlpha(this.preAnimAlpha);
    if (this.layoutTransition.hasListeners()) {
      // The listener list is shallow-copied before iterating. A listener that removes itself
      // inside endTransition then changes only the original list, not the one being walked, so no
      // ConcurrentModificationException is thrown.
      ArrayList<LayoutTransition.TransitionListener> listeners = (ArrayList<LayoutTransition.TransitionListener>)this.layoutTransition.mListeners.clone();
      for (LayoutTransition.TransitionListener listener : listeners)
        listener.endTransition(this.layoutTransition, this.parent, this.child, LayoutTransition.DISAPPEARING); 
    } 
  }
  
  private void __constructor__(LayoutTransition layoutTransition, View child, float preAnimAlpha, ViewGroup parent) {
    $$robo$$android_animation_LayoutTransition_6$__constructor__(layoutTransition, child, preAnimAlpha, parent);
  }
  
  /**
   * The fields are stored before anything else so they are set by the time the dispatched
   * constructor body or onAnimationEnd can read them. After that, the Robolectric data is
   * initialized and the constructor call is routed.
   */
  LayoutTransition$6(LayoutTransition transition, View child, float preAnimAlpha, ViewGroup parent) {
    this.layoutTransition = transition;
    this.child = child;
    this.preAnimAlpha = preAnimAlpha;
    this.parent = parent;
    super();
    $$robo$init();
    invokeConstructor(this, transition, child, preAnimAlpha, parent);
  }
  
  @Override
  public void onAnimationEnd(Animator animator) {
    invokeOnAnimationEnd(this, animator);
  }

  /**
   * Only the Robolectric data is set up here; child, parent and layoutTransition stay null, and
   * preAnimAlpha stays 0.
   */
  public LayoutTransition$6() {
    $$robo$init();
  }
  
  protected void $$robo$init() {
    // The null check makes initialization happen at most once per instance, even if $$robo$init is
    // called from more than one constructor path.
    if (__robo_data__ == null)
      __robo_data__ = invokeInit(this); 
  }
  
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Slot 0 caches the constructor call site. Its type (LayoutTransition$6, LayoutTransition, View,
   * float, ViewGroup)void must match the invokeExact arguments exactly; a boxed Float in place of
   * float would fail with WrongMethodTypeException.
   */
  private static void invokeConstructor(LayoutTransition$6 instance, LayoutTransition transition, View child, float preAnimAlpha, ViewGroup parent) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // If resolution fails, the error is stored in the slot, so every later call rethrows the
        // same error rather than trying again.
        linkage = Linkage.keep(0, null, error);
      } 
    } 
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, transition, child, preAnimAlpha, parent);
    } catch (Throwable thrown) {
      // Anything the target throws, checked or not, propagates unchanged rather than wrapped.
      throw Linkage.pass(thrown);
    } 
  }
  
  /**
   * Slot 1 holds InvokeDynamicSupport.bootstrap. It is shared by the constructor and
   * onAnimationEnd sites, so it is looked up only once for both.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = { LayoutTransition$6.class, LayoutTransition.class, View.class, float.class, ViewGroup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial with this class as the special caller binds to the private method without virtual
   * dispatch. The resulting handle takes the receiver as a leading parameter, which gives exactly
   * the constructor site type.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LayoutTransition$6.class, "$$robo$$android_animation_LayoutTransition_6$__constructor__", constructorHandleType(), LayoutTransition$6.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType constructorHandleType() {
    Class<?>[] parameters = { LayoutTransition.class, View.class, float.class, ViewGroup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Slots 3 and 4 mirror slots 0 and 2 for onAnimationEnd; the site type (LayoutTransition$6,
   * Animator)void matches the two invokeExact arguments.
   */
  private static void invokeOnAnimationEnd(LayoutTransition$6 instance, Animator animator) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndSiteType(), onAnimationEndHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      } 
    } 
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, animator);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodType onAnimationEndSiteType() {
    Class<?>[] parameters = { LayoutTransition$6.class, Animator.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle onAnimationEndHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LayoutTransition$6.class, "$$robo$$android_animation_LayoutTransition_6$onAnimationEnd", onAnimationEndHandleType(), LayoutTransition$6.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType onAnimationEndHandleType() {
    Class<?>[] parameters = { Animator.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Slots 5 and 6 build the initializing site from bootstrapInit, which takes only the three
   * standard bootstrap arguments. Its Object result becomes __robo_data__.
   */
  private static Object invokeInit(LayoutTransition$6 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      } 
    } 
    try {
      return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initSiteType() {
    Class<?>[] parameters = { LayoutTransition$6.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Lazily resolved call sites and method handles, one cell each; a failed resolution is kept and rethrown.
  private static final class Linkage {
    final Object value;
    
    final LinkageError error;
    
    /**
     * The size 7 covers exactly slots 0 through 6 used above; a new slot needs a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // At call sites T is inferred as RuntimeException, so the erased cast lets any throwable
      // escape as is. The RuntimeException return type lets callers write throw so the compiler
      // treats the path as ending.
      throw (T)thrown;
    }

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error) {
      // First writer wins. If two threads resolve slot 3 at once, the second thread's
      // compareAndSet fails and it gets the first thread's Linkage, so every caller uses one call
      // site.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object instance = bootstrap.invokeWithArguments(args);
        if (!(instance instanceof CallSite))
          throw new ClassCastException(); 
        // In args, index 0 is the lookup, 1 the name and 2 the MethodType. A site whose target
        // type differs from the requested one is rejected.
        if (!((CallSite)instance).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return instance;
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap with at least two parameters whose first is a Lookup. The identity
        // handle on the class in args[2] then casts the bootstrap result to that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        Object value = MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        return value;
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }

    static LinkageError failure(ReflectiveOperationException error) {
      // A LinkageError cause is returned directly. Otherwise the exception type picks the matching
      // error, for example NoSuchMethodException becomes NoSuchMethodError, with
      // IncompatibleClassChangeError as the default.
      if (error.getCause() instanceof LinkageError)
        return (LinkageError)error.getCause(); 
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        result = new IllegalAccessError(error.getMessage()); 
      if (error instanceof NoSuchMethodException)
        result = new NoSuchMethodError(error.getMessage()); 
      if (error instanceof NoSuchFieldException)
        result = new NoSuchFieldError(error.getMessage()); 
      // The cause is the original exception's own cause when present, or else the exception
      // itself, so the reflective detail is kept.
      result.initCause((error.getCause() == null) ? error : error.getCause());
      return result;
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
  }
}
