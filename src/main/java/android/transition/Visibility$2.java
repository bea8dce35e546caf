/*
 * Applies a final visibility to a view as an animation pauses, resumes and ends, and stops
 * changing the view once the animation is canceled. Pause sets the stored visibility and resume
 * sets VISIBLE, both only when neither canceled nor forced. End sets transition alpha 0 when
 * forced, or else the stored visibility. Every public callback and the constructor run through
 * lazily linked call sites whose bootstrap is handed the matching private $$robo$$ method as a
 * handle. Thirteen static Linkage cells, shared by all instances, cache each call site, bootstrap
 * handle and implementation handle once, and cache a failed link too.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Visibility$2
        extends AnimatorListenerAdapter
        implements ShadowedObject
{
  /**
   * Shared by all four callbacks: cancel sets it and every other callback checks it before
   * touching the view.
   */
  boolean mCanceled = false;
  Visibility outerVisibility;
  /**
   * When true, pause and resume leave the view alone, and end uses transition alpha instead of
   * visibility.
   */
  boolean isForcedVisibility;
  View finalViewToKeep;
  /**
   * Applied by setVisibility, so it takes the View visibility constants, such as View.GONE.
   */
  int finalVisibility;
  
  private void __constructor__(Visibility visibility, boolean forcedVisibility, View viewToKeep, int visibilityValue)
  {
    $$robo$$android_transition_Visibility_2$__constructor__(visibility, forcedVisibility, viewToKeep, visibilityValue);
  }
  
  /**
   * Resets the cancel flag; no other step of the implementation runs, since the constructor sets
   * the other fields itself.
   */
  private void $$robo$$android_transition_Visibility_2$__constructor__(Visibility visibility, boolean forcedVisibility, View viewToKeep, int visibilityValue)
  {
    mCanceled = false;
  }
  
  /**
   * Dispatches through cell 3's call site rather than calling the private method directly.
   */
  public void onAnimationPause(Animator animator)
  {
    linkOnAnimationPause(this, animator);
  }
  
  private final void $$robo$$android_transition_Visibility_2$onAnimationPause(Animator animator)
  {
    // Guards against a cancel earlier in the animation, and against forced mode, which keeps the
    // view's visibility untouched.
    if ((!mCanceled) && (!isForcedVisibility)) {
      finalViewToKeep.setVisibility(finalVisibility);
    }
  }
  
  public void onAnimationResume(Animator animator)
  {
    linkOnAnimationResume(this, animator);
  }
  
  private final void $$robo$$android_transition_Visibility_2$onAnimationResume(Animator animator)
  {
    if ((!mCanceled) && (!isForcedVisibility)) {
      // A resumed animation shows the view again after a pause hid it.
      finalViewToKeep.setVisibility(View.VISIBLE);
    }
  }
  
  public void onAnimationCancel(Animator animator)
  {
    linkOnAnimationCancel(this, animator);
  }
  
  private final void $$robo$$android_transition_Visibility_2$onAnimationCancel(Animator animator)
  {
    // Once set, later pause, resume and end events make no view changes; of the shown code, only
    // the constructor implementation sets it back to false.
    mCanceled = true;
  }
  
  public void onAnimationEnd(Animator animator)
  {
    linkOnAnimationEnd(this, animator);
  }
  
  private final void $$robo$$android_transition_Visibility_2$onAnimationEnd(Animator animator)
  {
    // A canceled animation leaves the view as it was when canceled. For example, after a cancel
    // and then end, setVisibility is never called.
    if (!mCanceled) {
      if (isForcedVisibility) {
        // Forced mode hides the view through transition alpha, leaving its visibility value
        // unchanged.
        finalViewToKeep.setTransitionAlpha(0.0F);
      } else {
        finalViewToKeep.setVisibility(finalVisibility);
      }
    }
  }
  
  /**
   * Leaves every field at its default: mCanceled false, view null and visibility 0, so pause or
   * end would throw NullPointerException on the null view.
   */
  public Visibility$2()
  {
    $$robo$init();
  }
  
  protected void $$robo$init()
  {
    // Repeated calls keep the first stored data, because linkInit runs only while the field is
    // null.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  
  /**
   * Holds the result of the "initializing" call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;
  
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * Fields are assigned before init and the constructor call site, so any target that runs sees
   * them set.
   */
  Visibility$2(Visibility visibility, boolean forcedVisibility, View viewToKeep, int visibilityValue)
  {
    outerVisibility = visibility;
    isForcedVisibility = forcedVisibility;
    finalViewToKeep = viewToKeep;
    finalVisibility = visibilityValue;
    $$robo$init();
    linkConstructor(this, visibility, forcedVisibility, viewToKeep, visibilityValue);
  }
  
  /**
   * Links cell 0 on first use and caches it, including a LinkageError. invokeExact needs the
   * primitive boolean and int passed unboxed, to match the (Visibility$2, Visibility, boolean,
   * View, int)void type from constructorType.
   */
  private static void linkConstructor(Visibility$2 listener, Visibility visibility, boolean forcedVisibility, View viewToKeep, int visibilityValue)
  {
    Linkage linkage = Linkage.cells.get(0);
    
    if (linkage == null) {
      try
      {
        // The bootstrap's result counts only if site confirms it is a CallSite whose target type
        // equals constructorType.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, visibility, forcedVisibility, viewToKeep, visibilityValue);
    }
    catch (Throwable thrown)
    {
      // Rethrows checked throwables from the target without wrapping them; the throw keyword only
      // satisfies the compiler.
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Caches InvokeDynamicSupport.bootstrap in cell 1; all four callback linkers and the constructor
   * linker share this handle.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linkage = Linkage.cells.get(1);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(1, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * The (Lookup, String, MethodType, MethodHandle, int)CallSite shape matches the five values
   * after the bootstrap handle in site's argument list.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = Integer.TYPE;return MethodType.methodType(CallSite.class, parameters);
  }
  
  /**
   * Uses Boolean.TYPE and Integer.TYPE because the constructor takes primitives; the boxed classes
   * would fail site's type comparison.
   */
  private static MethodType constructorType()
  {
    Class<?>[] parameters = new Class[5];
    parameters[0] = Visibility$2.class;
    parameters[1] = Visibility.class;
    parameters[2] = Boolean.TYPE;
    parameters[3] = View.class;
    parameters[4] = Integer.TYPE;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * findSpecial adds the receiver as the first parameter, so this handle's type equals
   * constructorType even though constructorImplType leaves it out.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage linkage = Linkage.cells.get(2);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Visibility$2.class, "$$robo$$android_transition_Visibility_2$__constructor__", constructorImplType(), Visibility$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType constructorImplType()
  {
    Class<?>[] parameters = new Class[4];
    parameters[0] = Visibility.class;
    parameters[1] = Boolean.TYPE;
    parameters[2] = View.class;
    parameters[3] = Integer.TYPE;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Links cell 3 using the shared bootstrap and the pause handle from cell 4, then invokes it with
   * the listener and animator.
   */
  private static void linkOnAnimationPause(Visibility$2 listener, Animator animator)
  {
    Linkage linkage = Linkage.cells.get(3);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationPause", animationType(), pauseHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, animator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Shared by all four callback call sites; site checks each target's type against this
   * (Visibility$2, Animator)void shape.
   */
  private static MethodType animationType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = Visibility$2.class;
    parameters[1] = Animator.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Resolves the private pause method once into cell 4. A missing method becomes a
   * NoSuchMethodError through failure and is rethrown on every later call.
   */
  private static MethodHandle pauseHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Visibility$2.class, "$$robo$$android_transition_Visibility_2$onAnimationPause", animatorImplType(), Visibility$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Serves as the implementation type for the pause, resume, cancel and end handles, since each
   * takes only an Animator.
   */
  private static MethodType animatorImplType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Animator.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Same steps as the pause linker, with cell 5 for the call site and cell 6 for the resume
   * handle.
   */
  private static void linkOnAnimationResume(Visibility$2 listener, Animator animator)
  {
    Linkage linkage = Linkage.cells.get(5);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationResume", animationType(), resumeHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, animator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle resumeHandle()
  {
    Linkage linkage = Linkage.cells.get(6);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(Visibility$2.class, "$$robo$$android_transition_Visibility_2$onAnimationResume", animatorImplType(), Visibility$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Cells 7 and 8 hold the cancel call site and handle; a cancel that fails to link leaves
   * mCanceled unset.
   */
  private static void linkOnAnimationCancel(Visibility$2 listener, Animator animator)
  {
    Linkage linkage = Linkage.cells.get(7);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animationType(), cancelHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, animator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle cancelHandle()
  {
    Linkage linkage = Linkage.cells.get(8);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(Visibility$2.class, "$$robo$$android_transition_Visibility_2$onAnimationCancel", animatorImplType(), Visibility$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(8, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Cells 9 and 10 hold the end call site and handle, the last pair before the two init cells.
   */
  private static void linkOnAnimationEnd(Visibility$2 listener, Animator animator)
  {
    Linkage linkage = Linkage.cells.get(9);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationType(), endHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(9, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, animator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle endHandle()
  {
    Linkage linkage = Linkage.cells.get(10);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(Visibility$2.class, "$$robo$$android_transition_Visibility_2$onAnimationEnd", animatorImplType(), Visibility$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(10, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Passes bootstrapInit only the lookup, name and type, with no implementation handle. The call
   * site's Object result becomes __robo_data__, cached in cell 11.
   */
  private static Object linkInit(Visibility$2 listener)
  {
    Linkage linkage = Linkage.cells.get(11);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(11, null, error);
      }
    }
    try
    {
      return ((CallSite) linkage.get()).getTarget().invokeExact(listener);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Uses cell 12, the highest index, which is why the cells array below has length 13.
   */
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linkage = Linkage.cells.get(12);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(12, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Three parameters, with no MethodHandle or int, matching the shorter argument list linkInit
   * passes to site.
   */
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;parameters[1] = String.class;parameters[2] = MethodType.class;return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initType()
    {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Visibility$2.class;

        return MethodType.methodType(Object.class, parameters);
    }
    
    // Links call sites and method handles lazily; each cell is filled once and then reused.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * One slot per index 0 to 12; a slot stays null until its first link attempt is stored.
         */
        static final AtomicReferenceArray<Linkage> cells = (new AtomicReferenceArray(13));
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell. If two threads race, both get the first
         * stored Linkage and the loser's result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * Rethrows the same cached error on every call, so one failed link fails every later use
         * of that cell alike.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
        
        /**
         * arguments[2] must be the expected MethodType. A non-CallSite result or a mismatched
         * target type raises an exception, which the catch below wraps in BootstrapMethodError,
         * while Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            
            return made;
        }
        
        /**
         * Rejects a bootstrap lacking at least two parameters with Lookup first. Otherwise it
         * converts the bootstrap's result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned unchanged. Otherwise, for example, an
         * IllegalAccessException with no cause becomes an IllegalAccessError whose cause is the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if(thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                
                if(thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                
                if(thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                
                error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
                return error;
            }
        }
        
        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            // The generic cast is erased, so the original throwable escapes unchanged and
            // unchecked.
            throw (T)thrown;
        }
    }
}
