/*
 * Keeps a parent ViewGroup's layout suppressed only while the transition runs. Cancel, end and
 * pause call suppressLayout(false), resume calls suppressLayout(true), and mCanceled stops end
 * from releasing a second time after a cancel. The constructor body and each public callback reach
 * their private $$robo$$ bodies only through static call* helpers; each helper links one call site
 * per class from Robolectric's InvokeDynamicSupport and invokes its target with this instance.
 * Linkage keeps every linked handle, call site or linking error in one atomic array shared by all
 * instances. $$robo$init fills __robo_data__ before the constructor body is dispatched.
 */
package android.transition;

import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Re-enables layout of the parent when the transition ends, is canceled or
 * is paused, and suppresses it again when the transition resumes.
 */
public class ChangeBounds$3
  extends Transition.TransitionListenerAdapter
  implements ShadowedObject
{
  /**
   * Per-instance object returned by the 'initializing' call site; $$robo$getData returns it
   * unchanged, and transient keeps it out of default Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Written by the cancel body and read by the end body, so cancel followed by end calls
   * suppressLayout(false) once rather than twice; only the constructor body sets it to false.
   */
  boolean mCanceled;
  ViewGroup parent;
  ChangeBounds changeBounds;
  
  /**
   * $$robo$init runs before callConstructor so __robo_data__ is already set when the constructor
   * body is dispatched through the cell 0 call site.
   */
  ChangeBounds$3(ChangeBounds bounds, ViewGroup group)
  {
    changeBounds = bounds;
    parent = group;
    super();
    $$robo$init();
    callConstructor(this, bounds, group);
  }
  
  /**
   * Sets up per-instance data only: parent and changeBounds stay null, and the constructor body
   * that sets mCanceled is not dispatched.
   */
  public ChangeBounds$3()
  {
    $$robo$init();
  }
  
  /**
   * Constructor body reached through the handle cached in cell 2; mCanceled already defaults to
   * false, so this assignment states the starting value.
   */
  private void $$robo$$android_transition_ChangeBounds_3$__constructor__(ChangeBounds bounds, ViewGroup group)
  {
    this.mCanceled = false;
  }
  
  /**
   * Runs the constructor body directly, without going through the call site that callConstructor
   * uses.
   */
  private void __constructor__(ChangeBounds bounds, ViewGroup group)
  {
    $$robo$$android_transition_ChangeBounds_3$__constructor__(bounds, group);
  }
  
  /**
   * The null check sets __robo_data__ at most once per instance, so later calls keep the first
   * value.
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
   * Releases suppression and records the cancel; because end checks this flag, the sequence cancel
   * then end makes exactly one suppressLayout(false) call.
   */
  private final void $$robo$$android_transition_ChangeBounds_3$onTransitionCancel(Transition transition)
  {
    parent.suppressLayout(false);
    this.mCanceled = true;
  }
  
  /**
   * With mCanceled false, end is the call that re-enables layout; after a cancel it does nothing.
   */
  private final void $$robo$$android_transition_ChangeBounds_3$onTransitionEnd(Transition transition)
  {
    if (!this.mCanceled) {
      parent.suppressLayout(false);
    }
  }
  
  /**
   * Pause releases suppression whatever mCanceled holds; a following resume suppresses again, so
   * pause then resume leaves layout suppressed.
   */
  private final void $$robo$$android_transition_ChangeBounds_3$onTransitionPause(Transition transition)
  {
    parent.suppressLayout(false);
  }
  
  private final void $$robo$$android_transition_ChangeBounds_3$onTransitionResume(Transition transition)
  {
    parent.suppressLayout(true);
  }
  
  /**
   * Each public callback passes this instance and the transition to its call* helper, and the
   * matching private $$robo$$ method holds the behaviour.
   */
  @Override
  public void onTransitionCancel(Transition transition)
  {
    callOnTransitionCancel(this, transition);
  }
  
  @Override
  public void onTransitionEnd(Transition transition)
  {
    callOnTransitionEnd(this, transition);
  }
  
  @Override
  public void onTransitionPause(Transition transition)
  {
    callOnTransitionPause(this, transition);
  }
  
  @Override
  public void onTransitionResume(Transition transition)
  {
    callOnTransitionResume(this, transition);
  }
  
  // The call* methods dispatch through lazily linked call sites bootstrapped by Robolectric.
  private static void callConstructor(ChangeBounds$3 self, ChangeBounds bounds, ViewGroup group)
  {
    // Cell 0 holds the constructor call site; on first use it is linked from the bootstrap handle
    // in cell 1 and the body handle in cell 2.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        // Arguments follow bootstrapType after the handle: lookup, name, site type, target handle
        // and the int 0; site rejects a target whose type differs from constructorSiteType.
        linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        // A linking failure is cached as well, so every later construction rethrows the same error
        // instead of trying to link again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (ChangeBounds$3, ChangeBounds,
    // ViewGroup)void, which is why site checks the type when linking.
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, bounds, group);
    }
    catch (Throwable thrown)
    {
      // Rethrows whatever the target threw, checked or not, without wrapping it; pass never
      // returns, so this throw statement only ends the path.
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1; failure turns reflective
   * lookup errors into LinkageErrors so they are cached and rethrown like other link errors.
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
   * Required bootstrap signature (Lookup, String, MethodType, MethodHandle, int)CallSite, matching
   * the five arguments each call* helper passes to site.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  /**
   * Site type: the receiver comes first, then the two constructor arguments, with a void return.
   */
  private static MethodType constructorSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$3.class, ChangeBounds.class, ViewGroup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial binds the private body without virtual dispatch, using this class's own lookup for
   * private access, and caches the handle in cell 2.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(2,
          MethodHandles.lookup().findSpecial(ChangeBounds$3.class,
            "$$robo$$android_transition_ChangeBounds_3$__constructor__", constructorType(), ChangeBounds$3.class),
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
  
  /**
   * Body type without the receiver; findSpecial prepends ChangeBounds$3, which turns this into
   * constructorSiteType.
   */
  private static MethodType constructorType()
  {
    Class<?>[] parameters = { ChangeBounds.class, ViewGroup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Uses the same scheme as callConstructor, with the site in cell 3 and the body handle in cell
   * 4.
   */
  private static void callOnTransitionCancel(ChangeBounds$3 self, Transition transition)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionCancel", listenerSiteType(), onTransitionCancelHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, transition);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Site type shared by all four transition callbacks: (ChangeBounds$3, Transition)void.
   */
  private static MethodType listenerSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$3.class, Transition.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * findSpecial prepends the receiver to listenerType, which yields exactly listenerSiteType, the
   * type that site requires.
   */
  private static MethodHandle onTransitionCancelHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(4,
          MethodHandles.lookup().findSpecial(ChangeBounds$3.class,
            "$$robo$$android_transition_ChangeBounds_3$onTransitionCancel", listenerType(), ChangeBounds$3.class),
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
  
  private static MethodType listenerType()
  {
    Class<?>[] parameters = { Transition.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Site in cell 5, body handle in cell 6.
   */
  private static void callOnTransitionEnd(ChangeBounds$3 self, Transition transition)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", listenerSiteType(), onTransitionEndHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, transition);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle onTransitionEndHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6,
          MethodHandles.lookup().findSpecial(ChangeBounds$3.class,
            "$$robo$$android_transition_ChangeBounds_3$onTransitionEnd", listenerType(), ChangeBounds$3.class),
          null);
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
  
  /**
   * Site in cell 7, body handle in cell 8.
   */
  private static void callOnTransitionPause(ChangeBounds$3 self, Transition transition)
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(7,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionPause", listenerSiteType(), onTransitionPauseHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(7, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, transition);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle onTransitionPauseHandle()
  {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(8,
          MethodHandles.lookup().findSpecial(ChangeBounds$3.class,
            "$$robo$$android_transition_ChangeBounds_3$onTransitionPause", listenerType(), ChangeBounds$3.class),
          null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Site in cell 9, body handle in cell 10.
   */
  private static void callOnTransitionResume(ChangeBounds$3 self, Transition transition)
  {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(9,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionResume", listenerSiteType(), onTransitionResumeHandle(), 0),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(9, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(self, transition);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle onTransitionResumeHandle()
  {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(10,
          MethodHandles.lookup().findSpecial(ChangeBounds$3.class,
            "$$robo$$android_transition_ChangeBounds_3$onTransitionResume", listenerType(), ChangeBounds$3.class),
          null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Links the 'initializing' site through bootstrapInit (cell 12) and caches it in cell 11. Unlike
   * the callback sites it passes no target handle, only lookup, name and type, and its target maps
   * this instance to the Object stored in __robo_data__.
   */
  private static Object initializeData(ChangeBounds$3 self)
  {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
          null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(11, null, error);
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
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(12,
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  /**
   * Three-argument bootstrap signature (Lookup, String, MethodType)CallSite, matching what
   * initializeData passes.
   */
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initSiteType()
  {
    Class<?>[] parameters = { ChangeBounds$3.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Caches each linked handle or call site, or the error raised while linking it, once per cell.
  private static final class Linkage
  {
    /**
     * Thirteen slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 to 10 site and body
     * pairs for cancel, end, pause and resume, 11 init site, 12 bootstrapInit; any new index must
     * stay below 13.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(13);
    /**
     * get checks error first, so a Linkage built with an error never yields its value.
     */
    final LinkageError error;
    final Object value;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Requires a bootstrap whose first parameter is Lookup and which takes at least two
     * parameters, then casts its result to the Class in arguments[2] through an identity handle; a
     * mismatched result raises ClassCastException, which is wrapped in BootstrapMethodError.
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
     * Maps a reflective failure to the matching linkage error. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message and
     * that exception as its cause. A cause that is already a LinkageError is returned as is, and
     * other exception types become IncompatibleClassChangeError.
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
     * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
     * type differs, surfaces as BootstrapMethodError, which the call* helpers catch and cache as a
     * LinkageError. Errors from the bootstrap pass through unchanged, so non-linkage Errors are
     * not cached.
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
    
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * compareAndSet fills only an empty slot, so when two threads link the same cell, the first
     * stored Linkage wins and both return it; the other result is dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    /**
     * The unchecked generic cast rethrows a checked Throwable as is without declaring it, and the
     * RuntimeException return type lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      throw (T)t;
    }
  }
}
