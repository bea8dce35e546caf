/*
 * Supplies a NetworkScoreManager for a ContextImpl, with construction, initialization and
 * createService each routed through a call site obtained from InvokeDynamicSupport instead of
 * running their bodies directly. The constructor first fills __robo_data__ through the
 * "initializing" site, then runs the empty constructor body through the "__constructor__" site.
 * createService goes through the "createService" site, which is given the private builder method
 * as its default handle. The nested Linkage class keeps each resolved handle, call site or
 * resolution error in one of seven shared static slots, so after the first stored result later
 * calls reuse it, and a stored failure is rethrown each time.
 */
package android.app;

import android.net.NetworkScoreManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Subclasses ContextImpl.ServiceFetcher and, through ShadowedObject, exposes __robo_data__ via
 * $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$57 extends ContextImpl.ServiceFetcher implements ShadowedObject {

  private void $$robo$$android_app_ContextImpl_57$__constructor__() {}

  /**
   * Default handle passed to the createService call site; each run builds a fresh
   * NetworkScoreManager bound to ctx.
   */
  private final Object $$robo$$android_app_ContextImpl_57$createService(ContextImpl ctx) {
    return new NetworkScoreManager(ctx);
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_57$__constructor__();
  }

  /**
   * Filling __robo_data__ first means it is already set when the constructor call site's target
   * runs for this instance.
   */
  ContextImpl$57() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public Object createService(ContextImpl ctx) {
    // Goes through the call site in slot 3 instead of calling the private builder directly, so the
    // target the bootstrap returns decides what is built.
    return invokeCreateService(this, ctx);
  }

  /**
   * Null until $$robo$init stores the init call site's result; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(ContextImpl$57 instance) {
    // The first caller resolves the site; later callers read the cached Linkage, whether it holds
    // the site or an error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The argument order Lookup, name, MethodType, default handle, 0 matches bootstrapType,
        // and site() checks the returned target against constructorSiteType, the third argument.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // Caching the error makes every later construction rethrow the same LinkageError instead
        // of retrying the bootstrap.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (ContextImpl$57)void, which site() has
    // already verified.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows the target's throwable unchanged, checked or not, instead of wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {ContextImpl$57.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // findSpecial with this class as caller gives a non-virtual handle to the private constructor
    // body, which lookup() here can reach.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$57.class, "$$robo$$android_app_ContextImpl_57$__constructor__",
                    constructorType(), ContextImpl$57.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object invokeCreateService(ContextImpl$57 instance, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(),
                createServiceHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] parameters = {ContextImpl$57.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$57.class, "$$robo$$android_app_ContextImpl_57$createService",
                    createServiceType(), ContextImpl$57.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?>[] parameters = {ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static Object invokeInit(ContextImpl$57 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {ContextImpl$57.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Holds, per slot, a resolved call site or method handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService site, 4
     * its handle, 5 init site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a slot wins.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // If two threads resolve the same slot at once, both may do the lookup, but only the value
      // set first is stored and returned to both.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on each read, so a failed slot never yields a value.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The result must be a CallSite whose target type equals arguments[2]; otherwise
        // ClassCastException or WrongMethodTypeException is raised and, not being an Error,
        // wrapped in BootstrapMethodError.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the error:
      // IllegalAccessException gives IllegalAccessError, NoSuchMethodException NoSuchMethodError,
      // NoSuchFieldException NoSuchFieldError, anything else IncompatibleClassChangeError.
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
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
      // same message whose cause is that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased and checks nothing; the RuntimeException return type only lets
      // callers write throw pass(...).
      throw (T) thrown;
    }
  }

}
