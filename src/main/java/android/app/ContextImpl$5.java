/*
 * Defines a ContextImpl.ServiceFetcher whose createService yields a new ActivityManager built from
 * the context's outer context and the handler of its mMainThread, but the body is reached only
 * through a CallSite. The constructor first fills __robo_data__ through the init site, then
 * invokes the constructor site, and createService invokes the createService site. Each site is
 * made on first use by calling an InvokeDynamicSupport bootstrap method with a lookup, a name and
 * the site type. The constructor and createService sites also get a direct handle to the private
 * $$robo$$ body and the int 0. Sites, handles and link failures all go into Linkage's seven cells,
 * and each cell is stored only once.
 */
package android.app;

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
public class ContextImpl$5 extends ContextImpl.ServiceFetcher implements ShadowedObject
{
  /**
   * Empty body, looked up by constructorHandle and given to the bootstrap as the target handle for
   * the constructor site in cell 0.
   */
  private void $$robo$$android_app_ContextImpl_5$__constructor__() {}
  
  private 
    final Object $$robo$$android_app_ContextImpl_5$createService (ContextImpl ctx) {
      // The real service body; constructorSite's sibling createServiceHandle binds it for the
      // createService site in cell 3.
      return new ActivityManager(ctx.getOuterContext(), ctx.mMainThread.getHandler());
    }
  
  private void __constructor__() { $$robo$$android_app_ContextImpl_5$__constructor__(); }
  
  ContextImpl$5()
  {
    // The init step runs before the constructor site, so __robo_data__ is already set when
    // whatever target the bootstrap returned runs with this instance.
    $$robo$init();constructorSite(this);
  }
  
  @Override
public Object createService(ContextImpl impl) { return createServiceSite(this, impl); }
  
  protected void $$robo$init() {
    // Only the first call fills the field; later calls keep the value already stored.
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
  * Holds the object returned by the init site's target for this instance and is returned by
  * $$robo$getData.
  */
 public transient Object __robo_data__;

 private static void constructorSite(ContextImpl$5 fetcher) {
    // Cell 0 holds the constructor call site; while it is null the site is linked, and a
    // LinkageError from linking is cached so later calls rethrow the same error.
    Linkage linked = Linkage.cells.get(0);
    
    if (linked == null)
    {
      try
      {
        // The arguments line up with bootstrapType: lookup, name, site type, target handle, then
        // the int 0; Linkage.site compares the returned target's type with the third of these,
        // constructorType.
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
      // Whatever the target throws, checked or not, leaves unchanged and undeclared.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        // Cell 1 caches the bootstrap handle; a ReflectiveOperationException from the lookup
        // becomes a matching LinkageError through Linkage.failure before it is cached.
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
    return MethodType.methodType(Void.TYPE, new Class[] { ContextImpl$5.class });
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private $$robo$$ body directly, with no
        // virtual dispatch, and gives it the receiver as first parameter, matching constructorType
        // (ContextImpl$5)void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$5.class, "$$robo$$android_app_ContextImpl_5$__constructor__", noArgsType(), ContextImpl$5.class), null);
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
  
 private static Object createServiceSite(ContextImpl$5 fetcher, ContextImpl impl) {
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
      // invokeExact needs the exact site type (ContextImpl$5, ContextImpl)Object, which the Object
      // return and the argument types here supply.
      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher, impl);
    }
    catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType createServiceSiteType() {
    return MethodType.methodType(Object.class, new Class[] { ContextImpl$5.class, ContextImpl.class });
  }
  
  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$5.class, "$$robo$$android_app_ContextImpl_5$createService", createServiceType(), ContextImpl$5.class), null);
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
  
  private static Object initSite(ContextImpl$5 fetcher) {
    // Cell 5 holds the init call site, linked through bootstrapInit rather than bootstrap.
    Linkage linked = Linkage.cells.get(5);
    
    if (linked == null)
    {
      try
      {
        // The init site uses the three-argument bootstrapInit, with no original handle and no int.
        // Only lookup, name and type are passed; site() still checks the returned target type
        // against arguments[2], the site type.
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
        // Cell 6 caches the bootstrapInit handle, with lookup failures converted and cached as in
        // bootstrapHandle.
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
    return MethodType.methodType(Object.class, new Class[] { ContextImpl$5.class });
  }
  
  // Call sites and method handles, resolved once and cached by index (a failure is cached too).
  private static final class Linkage
  {
    /**
     * A stored entry has either a value with error null or an error with value null; get checks
     * error first.
     */
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
  /**
   * Indices in use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService
   * site, 4 createService handle, 5 init site, 6 bootstrapInit handle.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only a still-empty cell is set, so the first result wins. If threads A and B both find
      // cell 3 empty and both link, A's compareAndSet succeeds, B's fails, and B gets A's entry
      // back from cells.get(3).
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // A cached failure is thrown again on every use; linking is never retried.
      if (error != null)
        throw error;
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is the site type, since arguments[0] is the lookup and arguments[1] the
        // name.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        // Errors, including LinkageErrors, pass through unchanged. Anything else is wrapped in
        // BootstrapMethodError, itself a LinkageError, so callers' LinkageError catch clauses
        // cache it.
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
      // A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError
      // is replaced by a closer type; e.g. a NoSuchMethodException without a cause gives a
      // NoSuchMethodError whose cause is that exception.
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException )
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      // The cast to T is erased, so t is thrown as-is without being declared; the RuntimeException
      // return type lets callers write throw pass(...).
      throw (T) t;
    }
    }
  }
