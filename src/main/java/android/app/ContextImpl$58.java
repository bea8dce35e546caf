/*
 * Supplies a UsageStatsManager for a ContextImpl, backed by the binder that ServiceManager returns
 * for "usagestats". Construction, initialization and createService each run through a call site
 * resolved from InvokeDynamicSupport: the constructor stores the "initializing" result in
 * __robo_data__ before running the empty constructor body through its site, and createService
 * hands the private builder to the bootstrap as a default handle. The nested Linkage class caches
 * every resolved handle, call site or resolution error in seven shared static slots, so later
 * calls reuse the first stored result and a stored failure is rethrown on each call.
 */
package android.app;

import android.app.usage.IUsageStatsManager;
import android.app.usage.UsageStatsManager;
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

/**
 * Subclasses ContextImpl.ServiceFetcher and, through ShadowedObject, exposes __robo_data__ via
 * $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$58 extends ContextImpl.ServiceFetcher implements ShadowedObject {

  private void $$robo$$android_app_ContextImpl_58$__constructor__() {}

  /**
   * Default handle for the createService call site; each run does a fresh binder lookup and builds
   * a new manager.
   */
  private final Object $$robo$$android_app_ContextImpl_58$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService("usagestats");

    // asInterface turns the raw binder into the IUsageStatsManager interface that the manager is
    // given.
    IUsageStatsManager service = IUsageStatsManager.Stub.asInterface(b);
    // The manager receives ctx.getOuterContext() rather than ctx itself.
    return new UsageStatsManager(ctx.getOuterContext(), service);
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_58$__constructor__();
  }

  /**
   * $$robo$init runs first, so __robo_data__ is already set when the constructor call site's
   * target runs.
   */
  ContextImpl$58() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public Object createService(ContextImpl ctx) {
    // Routed through the call site in slot 3, so the target chosen by the bootstrap decides what
    // is returned, not the private builder directly.
    return invokeCreateService(this, ctx);
  }

  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check makes init run once per instance, unless it returned null, in which case a
    // later call tries again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(ContextImpl$58 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Arguments follow bootstrapType: lookup, name, site type, default handle, 0; site()
        // compares the returned target with constructorSiteType at index 2.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // The error is cached too, so every later construction rethrows it without retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked exceptions included, without wrapping.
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
        // failure converts the reflective exception into the matching LinkageError before it is
        // stored.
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
    Class<?>[] parameters = {ContextImpl$58.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller gives a non-virtual handle to the private
        // constructor body.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$58.class, "$$robo$$android_app_ContextImpl_58$__constructor__",
                    constructorType(), ContextImpl$58.class), null);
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

  private static Object invokeCreateService(ContextImpl$58 instance, ContextImpl ctx) {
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
    Class<?>[] parameters = {ContextImpl$58.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    // createServiceType omits the receiver; findSpecial prepends ContextImpl$58, giving the
    // (ContextImpl$58, ContextImpl)Object shape of createServiceSiteType.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$58.class, "$$robo$$android_app_ContextImpl_58$createService",
                    createServiceType(), ContextImpl$58.class), null);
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

  private static Object invokeInit(ContextImpl$58 instance) {
    // The init site comes from bootstrapInit with only lookup, name and type, so arguments[2] in
    // site is initSiteType.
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
    Class<?>[] parameters = {ContextImpl$58.class};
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
      // compareAndSet only fills an empty slot, so when two threads race, the loser discards its
      // own result and both return the stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The result must be a CallSite whose target type equals arguments[2]; any non-Error
        // failure, including these two checks, is wrapped in BootstrapMethodError.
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
        // Requires a bootstrap with at least two parameters and a Lookup first, then converts its
        // result to the class in arguments[2] through an identity handle.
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
      // A LinkageError cause is returned unchanged; otherwise the exception type picks
      // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
      // IncompatibleClassChangeError.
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
      // For example, an IllegalAccessException whose cause is null becomes an IllegalAccessError
      // with the same message and that exception as its cause.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased and checks nothing; the declared RuntimeException return only lets
      // callers write throw pass(...).
      throw (T) thrown;
    }
  }

}
