/*
 * Defines a ContextImpl.ServiceFetcher whose createService looks up the "restrictions" binder from
 * ServiceManager, wraps it as an IRestrictionsManager and returns a new RestrictionsManager for
 * the context, with the body reached only through a CallSite. Construction runs the init site to
 * fill __robo_data__ and then the constructor site, and createService runs the createService site.
 * Sites are built on first use by InvokeDynamicSupport bootstrap methods, and the constructor and
 * createService sites also get a direct handle to the private $$robo$$ body. Linkage keeps every
 * site, handle and link failure in one of seven cells, and each cell is stored only once.
 */
package android.app;

import android.content.IRestrictionsManager;
import android.content.RestrictionsManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$50 extends ContextImpl.ServiceFetcher implements ShadowedObject
{
  /**
   * Empty body; constructorHandle binds it as the target handle passed to the bootstrap for cell
   * 0.
   */
  private void $$robo$$android_app_ContextImpl_50$__constructor__() {}

  private 
    final Object $$robo$$android_app_ContextImpl_50$createService (ContextImpl ctx) {
      IBinder b = ServiceManager.getService("restrictions");
      // Stub.asInterface turns the binder from the lookup into the IRestrictionsManager handed to
      // RestrictionsManager along with ctx.
      IRestrictionsManager service = IRestrictionsManager.Stub.asInterface(b);
      return new RestrictionsManager(ctx, service);
    }
  
  private void __constructor__() { $$robo$$android_app_ContextImpl_50$__constructor__(); }
  
  ContextImpl$50()
  {
    // __robo_data__ is filled through the init site before the constructor site's target runs on
    // this instance.
    $$robo$init();constructorSite(this);
  }
  
  @Override
public Object createService(ContextImpl impl) { return createServiceSite(this, impl); }
  
  protected void $$robo$init() {
    // Fills the field once; a non-null value is never replaced.
    if (__robo_data__ == null)
    {
      __robo_data__ = initSite(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
 /**
  * Stores the result of the init site's target and is handed out by $$robo$getData.
  */
 public transient Object __robo_data__;

 private static void constructorSite(ContextImpl$50 fetcher) {
    // Cell 0 caches the constructor site; a LinkageError from linking is cached, so each later
    // construction rethrows it.
    Linkage linked = Linkage.cells.get(0);
    
    if (linked == null)
    {
      try
      {
        // Passed in bootstrapType order: lookup, name, constructorType, target handle, 0;
        // Linkage.site checks the target's type against constructorType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError ex)
      {
        linked = Linkage.keep(0, null, ex);
      }
    }
    
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        // Cell 1 caches the bootstrap handle; reflective lookup failures are mapped to
        // LinkageErrors by Linkage.failure and cached.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException ex)
      {
        linked = Linkage.keep(1, null, Linkage.failure(ex));
      }
      catch (LinkageError ex) {
        linked = Linkage.keep(1, null, ex);
      }
    }
    
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }
  
  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[] { ContextImpl$50.class });
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller reaches the private body without virtual dispatch,
        // taking the receiver first, so its type is (ContextImpl$50)void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$50.class, "$$robo$$android_app_ContextImpl_50$__constructor__", noArgsType(), ContextImpl$50.class), null);
      }
      catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      }
      catch (LinkageError ex) {
        linked = Linkage.keep(2, null, ex);
      }
    }
    
    return (MethodHandle) linked.get();
  }
  
  private static MethodType noArgsType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
 private static Object createServiceSite(ContextImpl$50 fetcher, ContextImpl impl) {
    Linkage linked = Linkage.cells.get(3);
    
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", 
            createServiceSiteType(), createServiceHandle(), 0), null);
      }
      catch (LinkageError ex)
      {
        linked = Linkage.keep(3, null, ex);
      }
    }
    
    try {
      // The static types here must equal the site type (ContextImpl$50, ContextImpl)Object exactly
      // for invokeExact to accept the call.
      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher, impl);
    }
    catch (Throwable thrown) {
      // Rethrows the target's throwable unchanged, even a checked one.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType createServiceSiteType() {
    return MethodType.methodType(Object.class, new Class[] { ContextImpl$50.class, ContextImpl.class });
  }
  
  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$50.class, "$$robo$$android_app_ContextImpl_50$createService", createServiceType(), ContextImpl$50.class), null);
      }
      catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      }
      catch (LinkageError ex) {
        linked = Linkage.keep(4, null, ex);
      }
    }
    
    return (MethodHandle) linked.get();
  }
  
  private static MethodType createServiceType() {
    return MethodType.methodType(Object.class, new Class[] { ContextImpl.class });
  }
  
  private static Object initSite(ContextImpl$50 fetcher) {
    // Cell 5 caches the init site.
    Linkage linked = Linkage.cells.get(5);
    
    if (linked == null)
    {
      try
      {
        // bootstrapInit takes only lookup, name and site type; no body handle or int is passed,
        // and site still compares the target's type with initSiteType.
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", 
            initSiteType()), null);
      }
      catch (LinkageError ex)
      {
        linked = Linkage.keep(5, null, ex);
      }
    }
    
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        // Cell 6 caches the bootstrapInit handle, converting and caching lookup failures the same
        // way as cell 1.
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException ex)
      {
        linked = Linkage.keep(6, null, Linkage.failure(ex));
      }
      catch (LinkageError ex) {
        linked = Linkage.keep(6, null, ex);
      }
    }
    
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class[] { ContextImpl$50.class });
  }
  
  // Call sites and method handles, resolved once and cached by index (a failure is cached too).
  private static final class Linkage
  {
    /**
     * Either value is set with error null, or error is set with value null; get looks at error
     * first.
     */
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
  /**
   * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService
   * site, 4 createService handle, 5 init site, 6 bootstrapInit handle.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null makes the first stored result win; a thread that linked the same
      // cell concurrently discards its own and gets the stored entry from cells.get.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A cached failure is rethrown on each call and linking is not attempted again.
      if (error != null)
        throw error;
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] holds the site type, after the lookup at index 0 and the name at index 1.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        // Errors pass through; other throwables become a BootstrapMethodError, a LinkageError,
        // which callers catch and cache.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
        
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is reused directly. Otherwise the type is chosen by exception class,
      // e.g. IllegalAccessException gives IllegalAccessError, and any other falls back to
      // IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException )
        error = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the original cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      // T is erased, so this throws t itself without a compile-time declaration; the declared
      // return only allows throw pass(...) at call sites.
      throw (T) t;
    }
    }
  }
