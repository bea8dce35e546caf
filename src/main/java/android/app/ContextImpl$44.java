/*
 * Provides the fetcher that builds an EthernetManager for a ContextImpl. Its constructor body and
 * createService are not called directly: each runs through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps. The bootstrap is given a handle to the private method that
 * holds the real code. Each site or handle is linked on first use and stored in one of seven
 * static cells of the nested Linkage holder, so all instances share them. A linking error is
 * stored as well and rethrown on every later use. Construction first fills __robo_data__ through
 * the "initializing" site, then runs the constructor body through cell 0.
 */
package android.app;

import android.net.EthernetManager;
import android.net.IEthernetManager;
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

@DoNotMock(
    "This class is final. Consider using the real thing, or"
        + " adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$44 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Holds the real createService code, reached only through the handle in cell 4 that the cell 3
   * site is bootstrapped with. It asks ServiceManager for the "ethernet" binder, turns it into an
   * IEthernetManager, and builds the manager against the context's outer context rather than the
   * ContextImpl itself.
   */
  private final Object $$robo$$android_app_ContextImpl_44$createService(
      ContextImpl ctx) {
    IBinder b = ServiceManager.getService("ethernet");
    IEthernetManager service = IEthernetManager.Stub.asInterface(b);
    return new EthernetManager(ctx.getOuterContext(), service);
  }

  /**
   * The cell 2 handle finds this empty body by its exact name, so renaming it makes constructor
   * linking fail with NoSuchMethodError.
   */
  private void $$robo$$android_app_ContextImpl_44$__constructor__() {}
  private void __constructor__() {
    $$robo$$android_app_ContextImpl_44$__constructor__();
  }

  /**
   * The order matters: __robo_data__ is filled before the constructor body runs through its call
   * site.
   */
  ContextImpl$44() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Holds the per-instance object returned by the "initializing" call site. It stays null until
   * $$robo$init stores a result, and transient keeps it out of Java serialization.
   */
  @SuppressWarnings("VisibilityModifier")
  public transient Object __robo_data__;

  /**
   * Every call is routed through the cell 3 call site, so the target that site ends up with
   * decides what is returned.
   */
  @Override
  public Object createService(final ContextImpl impl) {
    return invokeCreateService(this, impl);
  }

  private static void invokeConstructor(ContextImpl$44 self) {
    // A null cell means nothing is linked yet. Two threads may both link at once, but keep stores
    // only the first result, and both go on with that stored Linkage.
    Linkage linkage = Linkage.cells.get(0);
    {
      if (linkage == null) {
        try {
          linkage =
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
        } catch (LinkageError e) {
          // Caching the error means each later construction rethrows the same LinkageError without
          // trying to link again.
          linkage = Linkage.keep(0, null, e);
        }
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      // pass rethrows any Throwable, checked ones included, without wrapping it.
      throw Linkage.pass(e);
    }
  }

  /**
   * Loads the MethodHandle that performs the actual bootstrapping.
   */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 is shared by the constructor and createService sites. Both are bootstrapped through
    // the same static InvokeDynamicSupport.bootstrap handle.
    Linkage linkage = Linkage.cells.get(1);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  1,
                  MethodHandles.lookup()
                      .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                  null);
        } catch (ReflectiveOperationException e) {
          // A reflective failure such as a missing bootstrap method is turned into the matching
          // LinkageError before it is cached.
          linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(1, null, e);
        }
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Loads the MethodType for bootstrapping methods.
   */
  private static MethodType bootstrapType() {
    // The order must match the arguments that site passes: lookup, name, type, target handle, then
    // the int 0.
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = {ContextImpl$44.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * findSpecial with this class as the caller binds straight to the private method, with no
   * virtual dispatch. It adds the receiver, so the ()void of noArgsType becomes
   * (ContextImpl$44)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  2,
                  MethodHandles.lookup()
                      .findSpecial(
                          ContextImpl$44.class,
                          "$$robo$$android_app_ContextImpl_44$__constructor__",
                          noArgsType(),
                          ContextImpl$44.class),
                  null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(2, null, e);
        }
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameterTypes = {};
    return MethodType.methodType(void.class, parameterTypes);
  }

  private static Object invokeCreateService(
      ContextImpl$44 self, final ContextImpl impl) {
    // Cell 3 holds the createService site. It is linked with the cell 1 bootstrap and the cell 4
    // handle, which are fetched, and possibly linked, on the way.
    Linkage linkage = Linkage.cells.get(3);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  3,
                  Linkage.site(
                      bootstrapHandle(),
                      MethodHandles.lookup(),
                      "createService",
                      createServiceType(),
                      createServiceHandle(),
                      0),
                  null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(3, null, e);
        }
      }
    }
    try {
      // invokeExact needs the exact shape (ContextImpl$44, ContextImpl)Object. This is why self is
      // typed as this class and the result is returned as Object.
      return ((CallSite) linkage.get()).getTarget().invokeExact(self, impl);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createServiceType() {
    Class<?>[] parameterTypes = {ContextImpl$44.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  4,
                  MethodHandles.lookup()
                      .findSpecial(
                          ContextImpl$44.class,
                          "$$robo$$android_app_ContextImpl_44$createService",
                          createServiceHandleType(),
                          ContextImpl$44.class),
                  null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(4, null, e);
        }
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Once findSpecial adds the receiver, this type becomes (ContextImpl$44, ContextImpl)Object,
   * which equals createServiceType.
   */
  private static MethodType createServiceHandleType() {
    Class<?>[] parameterTypes = {ContextImpl.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * The null check runs the init site once per instance. If the site returns null, the field stays
   * null and the next call runs the site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object invokeInit(ContextImpl$44 self) {
    Linkage linkage = Linkage.cells.get(5);
    {
      if (linkage == null) {
        try {
          // Unlike the other sites, this one passes only lookup, name and type, with no target
          // handle. That matches the three-parameter bootstrapInit signature.
          linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(),
              "initializing", initType()), null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(5, null, e);
        }
      }
    }
    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Loads the MethodHandle for initialization purposes.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  6,
                  MethodHandles.lookup()
                      .findStatic(
                          InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                  null);
        } catch (ReflectiveOperationException e) {
          linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
          linkage = Linkage.keep(6, null, e);
        }
      }
    }
    return (MethodHandle) linkage.get();
  }

  /** Loads a MethodType for initialization purposes. */
  private static MethodType initBootstrapType() {
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initType() {
    Class<?>[] parameterTypes = {ContextImpl$44.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Holds each linked call site or handle, or the error raised while linking it, in a fixed cell.
   */
  private static final class Linkage {
    /**
     * There are seven cells, indexed 0 to 6. They hold the constructor site, the bootstrap handle,
     * the constructor handle, the createService site and handle, the init site, and the init
     * bootstrap handle. Each cell is written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs the new Linkage only into an empty cell. Reading the cell back
      // returns whichever value won, so a thread that loses the race drops its own result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on every read, so a failed link keeps failing the same way.
      if (error != null) throw error;
      return value;
    }

    /** Bootstraps a dynamic site like the JVM would before it reached the Java level. */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // The result must be a CallSite whose target type equals the requested type in
        // arguments[2]. For example, a site for "createService" must have the type
        // (ContextImpl$44, ContextImpl)Object. Errors pass through unchanged, and any other
        // Throwable is wrapped in BootstrapMethodError.
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /** Bootstraps a constant like the JVM would before it reached the Java level. */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /** Translates a reflective operation errors into the corresponding linkage errors. */
    static LinkageError failure(ReflectiveOperationException exception) {
      // If the cause is already a LinkageError, it is returned as is. Otherwise the exception is
      // mapped: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
      // NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
      // becomes IncompatibleClassChangeError.
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError) exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        error = new NoSuchFieldError(exception.getMessage());
      // The new error's cause is the underlying cause if there is one, otherwise the reflective
      // exception itself, so the original trace is kept.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /** Simple helper to rethrow checked exceptions in callsites. The generic hides the cast. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast to T is erased, so the throwable is rethrown unchanged. The RuntimeException
      // return type only lets callers write "throw pass(e)" so the compiler accepts the method's
      // end.
      throw (T) throwable;
    }
  }
}
