/*
 * Supplies a UserManager to a ContextImpl. The real body fetches the user-service binder from
 * ServiceManager, wraps it as an IUserManager and builds the manager around the context. Neither
 * the constructor nor createService runs its body directly: each goes through a CallSite built by
 * Robolectric's InvokeDynamicSupport.bootstrap, which is given a handle to the private body and
 * decides what the call actually runs. Bootstrap handles, call sites and any linkage failure are
 * cached in the seven slots of Linkage.cells, so only the first use of each slot pays for the
 * lookup.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.IUserManager;
import android.os.ServiceManager;
import android.os.UserManager;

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
public class ContextImpl$46 extends ContextImpl.ServiceFetcher implements ShadowedObject {

  /**
   * Default target of the createService call site, reached through the handle that
   * createServiceHandle finds with findSpecial, so running it skips any routing done by the site.
   */
  private final Object $$robo$$android_app_ContextImpl_46$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService(Context.USER_SERVICE);
    IUserManager service = IUserManager.Stub.asInterface(b);
    return new UserManager(ctx, service);
  }
  private void __constructor__() { $$robo$$android_app_ContextImpl_46$__constructor__(); }
  ContextImpl$46() {
    // Must come before siteConstructor so that __robo_data__ is already filled by the
    // "initializing" site when the routed constructor body runs.
    $$robo$init();
    siteConstructor(this);
  }
  /**
   * Empty default body for the "__constructor__" site; whatever the bootstrap links in runs
   * instead of, or around, this.
   */
  private void $$robo$$android_app_ContextImpl_46$__constructor__() {
  }

  /**
   * Per-instance data returned by the "initializing" site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  @Override
  public Object createService(ContextImpl impl) {
    return siteCreateService(this, impl);
  }

  protected void $$robo$init() {
    // Only a null value triggers initialization, so repeated calls are harmless; if the site
    // returns null, the next call runs it again.
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void siteConstructor(ContextImpl$46 target) {
    // Slot 0 caches the constructor call site.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Two threads can reach this at once; keep stores only the first result, and both threads
        // then use that stored one.
        linked = Linkage.keep(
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
        // The failure is cached, so every later construction rethrows the same error without
        // retrying the lookup.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      // pass rethrows checked exceptions from the target unchanged instead of wrapping them.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, which both routed sites
    // share.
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
        // Reflective exceptions are turned into LinkageErrors so they fit the cached error slot,
        // which only holds LinkageError.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * (Lookup, String, MethodType, MethodHandle, int) returning CallSite; if this does not match
   * bootstrap's declaration, findStatic fails and the resulting NoSuchMethodError is cached.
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
   * The receiver is an explicit first parameter, giving (ContextImpl$46)void; Linkage.site rejects
   * a call site whose target type differs from this.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl$46.class;
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial gives a handle that calls the private body with no virtual dispatch and takes the
   * receiver as its first parameter, which turns constructorBodyType into constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$46.class,
                        "$$robo$$android_app_ContextImpl_46$__constructor__",
                        constructorBodyType(),
                        ContextImpl$46.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorBodyType() {
    Class<?>[] parameters = new Class<?>[0];
    return MethodType.methodType(void.class, parameters);
  }

  private static Object siteCreateService(ContextImpl$46 target, ContextImpl ctx) {
    // Slot 3 caches the createService call site; slot 4 holds its default handle.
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
      // invokeExact needs the exact static type (ContextImpl$46, ContextImpl)Object; any mismatch
      // throws WrongMethodTypeException here.
      return ((CallSite) linked.get()).getTarget().invokeExact(target, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] parameters = new Class<?>[2];
    parameters[0] = ContextImpl$46.class;
    parameters[1] = ContextImpl.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        ContextImpl$46.class,
                        "$$robo$$android_app_ContextImpl_46$createService",
                        createServiceType(),
                        ContextImpl$46.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Receiver-free signature of the private body; findSpecial adds the ContextImpl$46 receiver to
   * match createServiceSiteType.
   */
  private static MethodType createServiceType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Unlike the other two sites, this one is bootstrapped with only lookup, name and type: no
   * default handle and no int argument.
   */
  private static Object siteInitializing(ContextImpl$46 target) {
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
    // Slot 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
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

  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[1];
    parameters[0] = ContextImpl$46.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each cell holds either a linked value or the LinkageError that stopped it from linking, never
   * retried once stored.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first writer wins; reading the cell back means a thread that lost the race returns the
      // winner's entry and drops its own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get() {
      // A cached failure is thrown again on every call, not just the first.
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
        // arguments[2] is the MethodType, after the lookup and the name; for the constructor site
        // the target must be exactly (ContextImpl$46)void.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so callers can
        // cache them.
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
      // A LinkageError cause is returned as is; otherwise the exception type picks the error, e.g.
      // NoSuchMethodException becomes NoSuchMethodError with the same message, and anything
      // unmatched becomes IncompatibleClassChangeError.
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
      // The cause is the exception's own cause if there is one, or else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast is erased, so any Throwable, checked or not, leaves unwrapped; the
      // return type only lets callers write "throw pass(...)".
      throw (T) thrown;
    }
  }
}
