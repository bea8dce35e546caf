/*
 * Removes an overlay view from a scene root's overlay when an animation ends. Each entry point
 * goes through a lazily linked call site instead of calling its code directly. The constructor
 * stores the outer Visibility, scene root and overlay view, fills __robo_data__ through the
 * "initializing" call site, then runs the "__constructor__" call site. onAnimationEnd runs the
 * "onAnimationEnd" call site, whose bootstrap is handed the private $$robo$$ method as a handle.
 * Every call site and handle is cached in one of seven static Linkage cells shared by all
 * instances, so a failed link is remembered and rethrown on later calls.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Visibility$1
        extends AnimatorListenerAdapter
        implements ShadowedObject
{
  /**
   * Set only by the four-argument constructor; the no-argument constructor leaves this and the
   * next two fields null.
   */
  Visibility outerVisibility;
  ViewGroup finalSceneRoot;
  View finalOverlayView;
  
  private void __constructor__(Visibility visibility, ViewGroup sceneRoot, View overlayView)
  {
    $$robo$$android_transition_Visibility_1$__constructor__(visibility, sceneRoot, overlayView);
  }
  
  /**
   * Has no work to do, because the constructor assigns the fields itself before the constructor
   * call site runs.
   */
  private void $$robo$$android_transition_Visibility_1$__constructor__(Visibility visibility, ViewGroup sceneRoot, View overlayView) {}
  
  public void onAnimationEnd(Animator animator)
  {
    // Goes through cell 3's call site, so whatever target the bootstrap returned runs, not
    // necessarily the private method below.
    linkOnAnimationEnd(this, animator);
  }
  
  private final void $$robo$$android_transition_Visibility_1$onAnimationEnd(Animator animator)
  {
    // Throws NullPointerException if either field is null, as on an instance built with the
    // no-argument constructor.
    finalSceneRoot.getOverlay().remove(finalOverlayView);
  }
  
  public Visibility$1()
  {
    $$robo$init();
  }
  
  protected void $$robo$init()
  {
    // The null check means a second call, for example from a subclass constructor, keeps the data
    // already stored.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  
  /**
   * Holds whatever the "initializing" call site returned; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;
  
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * The order matters: fields first, then init data, then the call site, so any target it runs
   * sees the fields already set.
   */
  Visibility$1(Visibility visibility, ViewGroup sceneRoot, View overlayView)
  {
    outerVisibility = visibility;
    finalSceneRoot = sceneRoot;
    finalOverlayView = overlayView;
    $$robo$init();
    linkConstructor(this, visibility, sceneRoot, overlayView);
  }
  
  /**
   * Reads cell 0 and links it only if it is empty. The site gets the lookup, name, type,
   * implementation handle and 0, and a LinkageError is cached so later constructions rethrow it
   * without relinking. invokeExact needs the exact (Visibility$1, Visibility, ViewGroup, View)void
   * signature built by constructorType.
   */
  private static void linkConstructor(Visibility$1 listener, Visibility visibility, ViewGroup sceneRoot, View overlayView)
  {
    Linkage linkage = Linkage.cells.get(0);
    
    if (linkage == null) {
      try
      {
        // If two threads link at once, keep's compareAndSet stores only the first result and both
        // threads use that one.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linkage.get()).getTarget().invokeExact(listener, visibility, sceneRoot, overlayView);
    }
    catch (Throwable thrown)
    {
      // pass rethrows checked throwables unchanged even though this method declares none; the
      // throw keyword satisfies the compiler.
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1. Both call-site linkers
   * share this handle, and a ReflectiveOperationException is turned into a matching LinkageError
   * by failure.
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
   * The (Lookup, String, MethodType, MethodHandle, int)CallSite shape matches the five values site
   * passes after the bootstrap handle.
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
   * Receiver first, then the constructor arguments. site compares the target's type with this
   * value, which sits at arguments[2].
   */
  private static MethodType constructorType()
  {
    Class<?>[] parameters = new Class[4];
    parameters[0] = Visibility$1.class;
    parameters[1] = Visibility.class;
    parameters[2] = ViewGroup.class;
    parameters[3] = View.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * findSpecial with Visibility$1 as caller binds the private method without virtual dispatch. The
   * handle gains the receiver as its first parameter, so its type equals constructorType.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage linkage = Linkage.cells.get(2);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Visibility$1.class, "$$robo$$android_transition_Visibility_1$__constructor__", constructorImplType(), Visibility$1.class), null);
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
  
  /**
   * Leaves out the receiver, which findSpecial adds as the leading parameter.
   */
  private static MethodType constructorImplType()
  {
    Class<?>[] parameters = new Class[3];
    parameters[0] = Visibility.class;
    parameters[1] = ViewGroup.class;
    parameters[2] = View.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Follows the same link-then-invoke steps as linkConstructor, using cell 3 for the call site and
   * cell 4 for the implementation handle.
   */
  private static void linkOnAnimationEnd(Visibility$1 listener, Animator animator)
  {
    Linkage linkage = Linkage.cells.get(3);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationType(), animationEndHandle(), 0), null);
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
  
  private static MethodType animationType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = Visibility$1.class;
    parameters[1] = Animator.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  private static MethodHandle animationEndHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Visibility$1.class, "$$robo$$android_transition_Visibility_1$onAnimationEnd", animationImplType(), Visibility$1.class), null);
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
  
  private static MethodType animationImplType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Animator.class;return MethodType.methodType(Void.TYPE, parameters);
  }
  
  /**
   * Unlike the other linkers, this passes no implementation handle to bootstrapInit, only the
   * lookup, name and type. It returns the Object that $$robo$init stores, and caches in cell 5.
   */
  private static Object linkInit(Visibility$1 listener)
  {
    Linkage linkage = Linkage.cells.get(5);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(5, null, error);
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
   * Caches InvokeDynamicSupport.bootstrapInit in cell 6, separately from the five-argument
   * bootstrap in cell 1.
   */
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linkage = Linkage.cells.get(6);
    
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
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
  
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;parameters[1] = String.class;parameters[2] = MethodType.class;return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initType()
    {
        Class<?>[] parameters = new Class[1];
        parameters[0] = Visibility$1.class;

        return MethodType.methodType(Object.class, parameters);
    }

    // Links call sites and method handles lazily; each cell is filled once and then reused.
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Seven slots, one per index 0 to 6 used above; a slot stays null until its first link
         * attempt finishes.
         */
        static final AtomicReferenceArray<Linkage> cells = (new AtomicReferenceArray<Linkage>(7));

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Installs a new Linkage only into an empty cell and returns whatever the cell holds, so a
         * losing thread drops its own result, error or not.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on every call, so one failed link fails every later use of that
         * cell the same way.
         */
        Object get() {
            if(this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Requires arguments[2] to be a MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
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
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup first. Otherwise it
         * passes the bootstrap's result through an identity handle for the class in arguments[2],
         * which converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error:
         * for example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
         * cause is that exception.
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
            // The cast to T is erased, so nothing checks it and the original throwable is thrown
            // unchanged.
            throw (T)thrown;
        }
    }
}
