/*
 * Supplies an AppOpsManager to a ContextImpl. The real body looks up the app-ops binder in
 * ServiceManager, wraps it as an IAppOpsService and creates the manager with the context.
 * Construction and createService are routed through CallSites that Robolectric's
 * InvokeDynamicSupport bootstrap methods build from handles to the private bodies, so the
 * bootstrap decides what runs. Linkage.cells caches each bootstrap handle, call site or linkage
 * failure in one of seven slots, and these are shared by every instance of the class.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.app.IAppOpsService;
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
public class ContextImpl$47 extends ContextImpl.ServiceFetcher implements ShadowedObject {

  /**
   * Default target of the createService site, reached only through the findSpecial handle in
   * createServiceHandle.
   */
  private final Object $$robo$$android_app_ContextImpl_47$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService(Context.APP_OPS_SERVICE);
    IAppOpsService service = IAppOpsService.Stub.asInterface(b);
    return new AppOpsManager(ctx, service);
  }
  private void __constructor__() { $$robo$$android_app_ContextImpl_47$__constructor__(); }
  ContextImpl$47() {
    // Runs before siteConstructor so that per-instance data exists before the routed constructor
    // body runs.
    $$robo$init();
    siteConstructor(this);
  }
  /**
   * Empty body that the "__constructor__" site gets as its default handle.
   */
  private void $$robo$$android_app_ContextImpl_47$__constructor__() {
  }

  /**
   * Filled once by the "initializing" site and returned by $$robo$getData; transient excludes it
   * from serialization.
   */
  public transient Object __robo_data__;

  @Override
  public Object createService(ContextImpl impl) {
    // The manager returned is whatever the linked target of call site slot 3 produces.
    return siteCreateService(this, impl);
  }

  protected void $$robo$init() {
    // Null means not yet initialized; a null result from the site leaves the field open to another
    // attempt.
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void siteConstructor(ContextImpl$47 target) {
    // Slot 0: the constructor call site, linked lazily on the first construction.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Concurrent first calls may both link, but keep keeps one result and both threads use
        // that.
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // Caching the error makes every later construction fail the same way without calling the
        // bootstrap again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      // Checked exceptions thrown by the target are rethrown as they are through pass.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1: handle to InvokeDynamicSupport.bootstrap, reused by both the constructor and
    // createService sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // failure maps the reflective exception to a matching LinkageError so it can be cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match bootstrap's parameters (Lookup, String, MethodType, MethodHandle, int) and CallSite
   * return, or the lookup fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Expected site type (ContextImpl$47)void; a target of any other type is rejected in
   * Linkage.site.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl$47.class;
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Slot 2: handle to the private constructor body, passed to bootstrap as the default
    // implementation.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$47.class,
                        "$$robo$$android_app_ContextImpl_47$__constructor__",
                        constructorBodyType(),
                        ContextImpl$47.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * No parameters: findSpecial prepends the ContextImpl$47 receiver, giving the site's
   * (ContextImpl$47)void.
   */
  private static MethodType constructorBodyType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(void.class, parameters);
  }

  private static Object siteCreateService(ContextImpl$47 target, ContextImpl ctx) {
    // Slot 3: the createService call site, built with the slot 4 handle as its default target.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createService",
                    createServiceSiteType(),
                    createServiceHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The static types (ContextImpl$47, ContextImpl)Object must equal the target type exactly,
      // or invokeExact throws.
      return ((CallSite) linked.get()).getTarget().invokeExact(target, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = ContextImpl$47.class;
    parameters[1] = ContextImpl.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    // Slot 4: findSpecial handle to the private createService body, without virtual dispatch.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$47.class,
                        "$$robo$$android_app_ContextImpl_47$createService",
                        createServiceType(),
                        ContextImpl$47.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Slot 5: the "initializing" site, bootstrapped through bootstrapInit with only lookup, name and
   * type.
   */
  private static Object siteInitializing(ContextImpl$47 target) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initHandle() {
    // Slot 6: static handle to InvokeDynamicSupport.bootstrapInit.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * (ContextImpl$47)Object: takes the receiver and returns the data stored in __robo_data__.
   */
  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl$47.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Indices 0 to 6 match the slots used above; the array is static, so each slot links once per
     * loaded class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only fills an empty cell, so a stored entry, success or failure, is never
      // replaced.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get() {
      // Failures are thrown again on every lookup of the cell.
      if (error != null) {
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a call site whose target has another type
        // raises WrongMethodTypeException, which is then wrapped below.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Wrapping in BootstrapMethodError keeps the thrown type a LinkageError for the callers'
        // catch blocks.
        throw new BootstrapMethodError(thrown);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static LinkageError failure(ReflectiveOperationException thrown) {
      // Example: an IllegalAccessException with no cause becomes an IllegalAccessError with its
      // message and the exception itself as the cause.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // Uses the underlying cause when there is one, so the real reason is not buried under the
      // reflective wrapper.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Erasure makes this cast unchecked, so the original throwable leaves as is; callers write
      // "throw pass(...)" only to satisfy the compiler.
      throw (T) thrown;
    }
  }
}
