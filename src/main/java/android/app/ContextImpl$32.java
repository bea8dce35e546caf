/*
 * A service fetcher whose createService returns a StatusBarManager built from the context's outer
 * context, reached through method-handle call sites linked at runtime. Construction runs the
 * "initializing" site to fill __robo_data__, then the "__constructor__" site whose target is the
 * empty private constructor body. createService hands the receiver and context to the
 * "createService" site, whose target is the private method that builds the manager. Sites,
 * bootstrap handles and target handles are linked lazily into seven static Linkage cells, and the
 * first stored result or linking error in each cell is what every later call sees.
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
public class ContextImpl$32 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Set at most once, from the "initializing" call site, and returned by $$robo$getData; transient
   * so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_app_ContextImpl_32$__constructor__() {}

  /**
   * Only reached through the findSpecial handle cached in cell 4, which serves as the
   * createService site's target.
   */
  private final Object $$robo$$android_app_ContextImpl_32$createService(ContextImpl context) {
    return new StatusBarManager(context.getOuterContext());
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_32$__constructor__();
  }

  /**
   * Data is initialized before the constructor site runs, so the instance already carries its data
   * object when that target is invoked.
   */
  ContextImpl$32() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public Object createService(ContextImpl context) {
    // The cached call site's target decides the result, not a direct call to the private body.
    return callCreateService(this, context);
  }

  protected void $$robo$init() {
    // Keeps a data object that is already set.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 is filled on first use from the bootstrap in cell 1 and the target in cell 2, with call
   * type (ContextImpl$32)void; a LinkageError is cached too, so later constructions fail the same
   * way without relinking.
   */
  private static void linkConstructor(ContextImpl$32 fetcher) {
    try {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }

      ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable thrown) {
      // pass rethrows whatever came from linking or the target unchanged and unchecked.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 is shared by the constructor and createService sites; lookup failures are mapped to a
   * LinkageError by failure before being cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the five arguments given to site: lookup, name, call type, target handle and the int
    // 0.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[]{ContextImpl$32.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private body directly; with the receiver
        // prepended its type is (ContextImpl$32)void, as constructorType requires.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$32.class, "$$robo$$android_app_ContextImpl_32$__constructor__", noArgsType(), ContextImpl$32.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = new Class<?>[]{};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Links cell 3 once from the bootstrap in cell 1 and the target in cell 4; site rejects a target
   * whose type is not (ContextImpl$32, ContextImpl)Object.
   */
  private static Object callCreateService(ContextImpl$32 fetcher, ContextImpl context) {
    try {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceType(), createServiceHandle(), 0), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }

      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher, context);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createServiceType() {
    Class<?>[] parameters = new Class<?>[]{ContextImpl$32.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$32.class, "$$robo$$android_app_ContextImpl_32$createService", createServiceMethodType(), ContextImpl$32.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * findSpecial prepends the receiver to this type, so the handle's type equals createServiceType.
   */
  private static MethodType createServiceMethodType() {
    Class<?>[] parameters = new Class<?>[]{ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Uses its own three-argument bootstrap in cell 6 and no target handle, so the call type alone
   * is passed to it.
   */
  private static Object callInitializing(ContextImpl$32 fetcher) {
    try {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(5, null, error);
        }
      }

      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[]{ContextImpl$32.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle, or the error from linking it, once per cell.
  private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Cells 0, 3 and 5 hold call sites; 1, 2, 4 and 6 hold handles; all are static, so linking is
     * shared by every instance.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only an empty cell is written; a losing thread reads back the winner's entry, so
      // concurrent first calls agree.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from the call
     * type in arguments[2]; non-Error throwables become BootstrapMethodError so callers can cache
     * them as LinkageErrors.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Reuses a LinkageError cause; otherwise picks IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError by exception type, falling back to IncompatibleClassChangeError, with the
     * original cause or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        error = (LinkageError) thrown.getCause();
        return error;
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if (thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    // Rethrows any throwable unchecked and unwrapped.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
