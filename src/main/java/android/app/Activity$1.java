/*
 * Acts as a fragment container backed by an Activity, with each call routed through Robolectric.
 * findViewById is delegated to the activity, and hasView reports whether the activity's window
 * already has a decor view. The constructor, findViewById and hasView each call a static invoker.
 * The invoker resolves a call site once through InvokeDynamicSupport, offering the private
 * $$robo$$ method as the candidate target, and then calls the site's target. Resolved handles,
 * call sites and errors are cached per slot in Linkage.cells, and each instance gets its
 * __robo_data__ from an initializing site before the constructor body is dispatched.
 */
package android.app;

import android.view.View;
import android.view.Window;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Activity$1 implements FragmentContainer, ShadowedObject {
  public transient Object __robo_data__;
   Activity activity;
    
    /**
     * The body is empty because the real constructor has already stored the activity.
     */
    private void $$robo$$android_app_Activity_1$__constructor__(Activity activity) {}
  
  /**
   * The lookup is delegated to the activity unchanged, so the result is whatever the activity
   * returns for that id, including null when nothing matches.
   */
  private final View $$robo$$android_app_Activity_1$findViewById(int id) {
    return activity.findViewById(id);
  }
  
  private final boolean $$robo$$android_app_Activity_1$hasView() {
    Window window = activity.getWindow();
    // peekDecorView returns the current decor view without creating one. So the result is false
    // both when there is no window and when the window's decor view has not been created yet.
    return (window != null && window.peekDecorView() != null);
  }
  
  private void __constructor__(Activity activity) {
    $$robo$$android_app_Activity_1$__constructor__(activity);
  }
  
  /**
   * The activity is stored before initialization and dispatch so the routed methods can reach it.
   */
  Activity$1(Activity activity) {
    this.activity = activity;
    $$robo$init();
    invokeConstructor(this, activity);
  }
  
  @Override
  public View findViewById(int id) {
    return invokeFindViewById(this, id);
  }
  
  @Override
  public boolean hasView() {
    return invokeHasView(this);
  }
  
  /**
   * Only the Robolectric data is set up here; activity stays null.
   */
  public Activity$1() {
    $$robo$init();
  }
  
  protected void $$robo$init() {
    // The null check makes initialization happen at most once per instance.
    if (__robo_data__ == null)
      __robo_data__ = invokeInit(this); 
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Slot 0 caches the constructor site. Its type (Activity$1, Activity)void must match the
   * invokeExact arguments exactly.
   */
  private static void invokeConstructor(Activity$1 instance, Activity activity) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A failed resolution is stored, so later calls rethrow the same error rather than trying
        // again.
        linkage = Linkage.keep(0, null, error);
      } 
    } 
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, activity);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  /**
   * Slot 1 holds InvokeDynamicSupport.bootstrap. The constructor, findViewById and hasView sites
   * all share it.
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
    Class<?>[] parameters = { Activity$1.class, Activity.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial with this class as the special caller binds to the private method without virtual
   * dispatch. The receiver becomes the handle's leading parameter, which turns (Activity)void into
   * the site type (Activity$1, Activity)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(Activity$1.class, "$$robo$$android_app_Activity_1$__constructor__", constructorHandleType(), Activity$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType constructorHandleType() {
    Class<?>[] parameters = { Activity.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Slots 3 and 4 serve findViewById. The flag argument 0 and the handle are passed on to the
   * bootstrap together with the site type (Activity$1, int)View.
   */
  private static View invokeFindViewById(Activity$1 instance, int id) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "findViewById", findViewByIdSiteType(), findViewByIdHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      } 
    } 
    try {
      // The cast fixes the call's return type to View, so invokeExact matches the site's type
      // exactly; without it the call would be typed as returning Object and fail.
      return (View)((CallSite)linkage.get()).getTarget().invokeExact(instance, id);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodType findViewByIdSiteType() {
    Class<?>[] parameters = { Activity$1.class, int.class };
    return MethodType.methodType(View.class, parameters);
  }
  
  private static MethodHandle findViewByIdHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(Activity$1.class, "$$robo$$android_app_Activity_1$findViewById", findViewByIdHandleType(), Activity$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType findViewByIdHandleType() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(View.class, parameters);
  }
  
  /**
   * Slots 5 and 6 serve hasView, with site type (Activity$1)boolean.
   */
  private static boolean invokeHasView(Activity$1 instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hasView", hasViewSiteType(), hasViewHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      } 
    } 
    try {
      // Here the boolean cast plays the same role for invokeExact as the View cast in
      // findViewById.
      return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodType hasViewSiteType() {
    Class<?>[] parameters = { Activity$1.class };
    return MethodType.methodType(boolean.class, parameters);
  }
  
  private static MethodHandle hasViewHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(Activity$1.class, "$$robo$$android_app_Activity_1$hasView", hasViewHandleType(), Activity$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType hasViewHandleType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(boolean.class, parameters);
  }
  
  /**
   * Slots 7 and 8 build the initializing site from bootstrapInit. Its Object result becomes
   * __robo_data__.
   */
  private static Object invokeInit(Activity$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      } 
    } 
    try {
      return ((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(8, null, linkageError);
      }  
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initSiteType() {
    Class<?>[] parameters = { Activity$1.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Lazily resolved call sites and method handles, one cell each; a failed resolution is kept and rethrown.
  private static final class Linkage {
    final Object value;
    
    final LinkageError error;
    
    /**
     * The size 9 covers exactly slots 0 through 8 used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    // Rethrows any throwable without the compiler requiring it to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // At call sites T is inferred as RuntimeException, so any throwable escapes unwrapped while
      // callers can still write throw.
      throw (T)thrown;
    }

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error) {
      // First writer wins. A thread that loses the race gets the Linkage already stored, so all
      // callers share one call site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object instance = bootstrap.invokeWithArguments(args);
        if (!(instance instanceof CallSite))
          throw new ClassCastException(); 
        // Index 2 of args is the requested MethodType. A site whose target type differs is
        // rejected.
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
        // Requires a Lookup-first bootstrap with at least two parameters. The identity handle on
        // args[2] casts the bootstrap result to the requested class.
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
      // A LinkageError cause is returned directly. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching errors, and anything
      // else becomes IncompatibleClassChangeError.
      if (error.getCause() instanceof LinkageError)
        return (LinkageError)error.getCause(); 
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException)
        result = new IllegalAccessError(error.getMessage()); 
      if (error instanceof NoSuchMethodException)
        result = new NoSuchMethodError(error.getMessage()); 
      if (error instanceof NoSuchFieldException)
        result = new NoSuchFieldError(error.getMessage()); 
      // The cause is the original's own cause when present, or else the original exception itself.
      result.initCause((error.getCause() == null) ? error : error.getCause());
      return result;
    }
    
    Object get() {
      // A stored error is thrown on every call, so a slot that failed to resolve keeps failing the
      // same way.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
  }
}
