/*
 * Clears the clip bounds of one View with setClipBounds(null) when an animation ends. The empty
 * constructor body and onAnimationEnd both run through static call* helpers; each links one call
 * site per class from Robolectric's InvokeDynamicSupport and invokes its target with this
 * instance. Linkage caches every linked handle, site or linking error in a seven-slot atomic array
 * shared by all instances. $$robo$init fills __robo_data__ before the constructor body is
 * dispatched.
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

/**
 * Clears the view's clip bounds when the animation ends.
 */
public class ChangeBounds$4
  extends AnimatorListenerAdapter
  implements ShadowedObject
{
  /**
   * Per-instance object from the 'initializing' call site; $$robo$init sets it once and
   * $$robo$getData returns it.
   */
  public transient Object __robo_data__;
  /**
   * View whose clip bounds onAnimationEnd clears; it stays null with the no-argument constructor.
   */
  View val$view;
  ChangeBounds changeBounds;
  
  /**
   * $$robo$init runs before callConstructor so per-instance data exists when the constructor body
   * is dispatched through the cell 0 site.
   */
  ChangeBounds$4(ChangeBounds bounds, View view)
  {
    changeBounds = bounds;
    val$view = view;
    super();
    $$robo$init();
    callConstructor(this, bounds, view);
  }
  
  /**
   * Sets up per-instance data only: val$view and changeBounds stay null and the constructor body
   * is not dispatched.
   */
  public ChangeBounds$4()
  {
    $$robo$init();
  }
  
  /**
   * Empty body because the fields are assigned in the constructor itself, so dispatching it adds
   * no state.
   */
  private void $$robo$$android_transition_ChangeBounds_4$__constructor__(ChangeBounds bounds, View view) {}
  
  private void __constructor__(ChangeBounds bounds, View view)
  {
    $$robo$$android_transition_ChangeBounds_4$__constructor__(bounds, view);
  }
  
  /**
   * The null check keeps the first value when the method is called again.
   */
  protected void $$robo$init()
  {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * Passing null to setClipBounds removes any clip, so the view draws its full bounds after the
   * animation; the Animator argument is not read.
   */
  private final void $$robo$$android_transition_ChangeBounds_4$onAnimationEnd(Animator animator)
  {
    val$view.setClipBounds(null);
  }
  
  /**
   * Reaches the private body only through the target of the call site that callOnAnimationEnd
   * links.
   */
  @Override
  public void onAnimationEnd(Animator animator)
  {
    callOnAnimationEnd(this, animator);
  }
  
  // The call* methods dispatch through lazily linked call sites bootstrapped by Robolectric.
  private static void callConstructor(ChangeBounds$4 self, ChangeBounds bounds, View view)
  {
    // Cell 0 holds the constructor site, linked from the bootstrap handle in cell 1 and the body
    // handle in cell 2; a link failure is cached, so later constructions rethrow the same error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the exact type (ChangeBounds$4, ChangeBounds, View)void, which site
    // checked when linking.
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, bounds, view);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the target's throwable without wrapping it.
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Cached in cell 1 and shared by both call sites; failure turns reflective errors into
   * LinkageErrors.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1,
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Matches the five site arguments: lookup, name, site type, target handle and the int 0.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$4.class, ChangeBounds.class, View.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial binds the private body non-virtually and prepends ChangeBounds$4 as the receiver,
   * so constructorType (ChangeBounds, View)void becomes constructorSiteType.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(2,
          MethodHandles.lookup().findSpecial(ChangeBounds$4.class,
            "$$robo$$android_transition_ChangeBounds_4$__constructor__", constructorType(), ChangeBounds$4.class),
          null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType constructorType()
  {
    Class<?>[] parameters = { ChangeBounds.class, View.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Site in cell 3, body handle in cell 4; the site type is (ChangeBounds$4, Animator)void, and
   * animationType plus the receiver added by findSpecial equals it.
   */
  private static void callOnAnimationEnd(ChangeBounds$4 self, Animator animator)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationSiteType(), onAnimationEndHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, animator);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType animationSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$4.class, Animator.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle onAnimationEndHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4,
          MethodHandles.lookup().findSpecial(ChangeBounds$4.class,
            "$$robo$$android_transition_ChangeBounds_4$onAnimationEnd", animationType(), ChangeBounds$4.class),
          null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType animationType()
  {
    Class<?>[] parameters = { Animator.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Links the 'initializing' site through bootstrapInit (cell 6) into cell 5, passing only lookup,
   * name and type; its target maps this instance to the Object stored in __robo_data__.
   */
  private static Object initializeData(ChangeBounds$4 self)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return ((CallSite)linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6,
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$4.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Caches each linked handle or call site, or the error raised while linking it, once per cell.
  private static final class Linkage
  {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 and 4 onAnimationEnd
     * site and body, 5 init site, 6 bootstrapInit; an index of 7 or more throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final LinkageError error;
    final Object value;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The bootstrap result is cast to the Class in arguments[2] through an identity handle;
     * non-Error failures are wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }
    
    /**
     * For example, an IllegalAccessException becomes an IllegalAccessError with the same message.
     * When the exception's cause is already a LinkageError, that cause is returned and nothing new
     * is built.
     */
    static LinkageError failure(ReflectiveOperationException exception)
    {
      if ((exception.getCause() instanceof LinkageError)) {
        return (LinkageError)exception.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) {
        e = new IllegalAccessError(exception.getMessage());
      }
      if ((exception instanceof NoSuchMethodException)) {
        e = new NoSuchMethodError(exception.getMessage());
      }
      if ((exception instanceof NoSuchFieldException)) {
        e = new NoSuchFieldError(exception.getMessage());
      }
      e.initCause(exception.getCause() == null ? exception : exception.getCause());
      return e;
    }
    
    /**
     * Checks that the bootstrap returned a CallSite whose target type equals arguments[2];
     * non-Error failures become BootstrapMethodError, which the call* helpers cache as a
     * LinkageError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object r = bootstrap.invokeWithArguments(arguments);
        if (!(r instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)r).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return r;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }
    }
    
    /**
     * Throws the same stored error object on every call, so one failed link keeps failing the same
     * way.
     */
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * Only the first Linkage stored in a slot survives; a thread that loses the race gets that one
     * back from the read after compareAndSet.
     */
    static Linkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    /**
     * The unchecked cast rethrows checked throwables undeclared; the return type exists only so
     * callers can write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      throw (T)t;
    }
  }
}
