/*
 * Supplies the persistent data block service: createService asks ServiceManager for that binder,
 * wraps it with the AIDL stub and returns a PersistentDataBlockManager, or null when no interface
 * comes back. Neither the constructor nor createService runs its body directly; each invokes the
 * target of a CallSite that InvokeDynamicSupport.bootstrap builds from a handle to the matching
 * private method. Before the constructor body runs, a separate "initializing" call site fills
 * __robo_data__. Every handle, call site and link failure is cached in one of the seven static
 * slots of the nested Linkage class and reused by all later calls.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.service.persistentdata.IPersistentDataBlockService;
import android.service.persistentdata.PersistentDataBlockManager;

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
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$60
    extends ContextImpl.ServiceFetcher
    implements ShadowedObject {
  /**
   * Only forwards to the empty private body; the constructor reaches that body through the slot 0
   * call site, not through this method.
   */
  private void __constructor__() {
    $$robo$$android_app_ContextImpl_60$__constructor__();
  }

  /**
   * Order matters: $$robo$init sets __robo_data__ through the slot 5 call site before
   * constructorSite runs the constructor body through slot 0.
   */
  ContextImpl$60() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public Object createService(ContextImpl ctx) {
    return createServiceSite(this, ctx);
  }

  /**
   * Runs as the createService call site's target. A null binder makes asInterface return null, and
   * then createService returns null instead of a manager, so callers must handle null.
   */
  private final Object $$robo$$android_app_ContextImpl_60$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService(Context.PERSISTENT_DATA_BLOCK_SERVICE);
    IPersistentDataBlockService service = IPersistentDataBlockService.Stub.asInterface(b);
    if (service != null) {
      return new PersistentDataBlockManager(service);
    }
    return null;
  }

  private void $$robo$$android_app_ContextImpl_60$__constructor__() {}

  /**
   * Guarded by a null check, so a second call keeps the first value; if initializingSite itself
   * returns null, a later call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Marked transient, so Java serialization skips it; ShadowedObject readers reach it through
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * On a cache miss, slot 0 is built from the bootstrap handle (slot 1), the constructor handle
   * (slot 2) and the extra int argument 0. A LinkageError, including one replayed from slot 1 or
   * 2, is stored in slot 0, so every later construction fails with that same error.
   */
  private static void constructorSite(ContextImpl$60 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static call type (ContextImpl$60)void to match constructorSiteType
    // exactly; pass rethrows whatever the target throws, checked or not.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Slot 1 is shared by the constructor and createService sites; the lookup needs bootstrap to
   * have exactly the signature (Lookup, String, MethodType, MethodHandle, int)CallSite.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Turns the reflective exception into the matching LinkageError, so get can later throw it
        // without a checked throws clause.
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
    Class<?>[] parameters = {ContextImpl$60.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as the caller gives a non-virtual handle to the private body; the
   * receiver is prepended to ()void, which yields (ContextImpl$60)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$60.class, "$$robo$$android_app_ContextImpl_60$__constructor__",
                    constructorType(), ContextImpl$60.class), null);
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

  /**
   * Same scheme as constructorSite on slots 3 and 4; here the target type is (ContextImpl$60,
   * ContextImpl)Object and its result is returned unchanged.
   */
  private static Object createServiceSite(ContextImpl$60 instance, ContextImpl ctx) {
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

  /**
   * Passed as arguments[2] to Linkage.site, which rejects a call site whose target type differs
   * from this one.
   */
  private static MethodType createServiceSiteType() {
    Class<?>[] parameters = {ContextImpl$60.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ContextImpl$60.class, "$$robo$$android_app_ContextImpl_60$createService",
                    createServiceType(), ContextImpl$60.class), null);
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

  /**
   * Slot 5 is bootstrapped by bootstrapInit with only lookup, name and type, and no target handle;
   * its result is what $$robo$init stores.
   */
  private static Object initializingSite(ContextImpl$60 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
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

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {ContextImpl$60.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily resolved call sites and method handles, one cached slot each; a failed link is kept and rethrown.
  private static final class Linkage {
    /**
     * There are seven slots, indexed 0 to 6 as above. Each slot changes only once, from null to
     * its first stored entry.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet replaces only null, so a thread that loses a race gets back the winner's
     * entry, value or error; callers must use the returned entry, not the one they built.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * The callers above set either a value or an error, never both; a stored error is thrown again
     * on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the caller's MethodType. A result that is not a CallSite raises
     * ClassCastException, and a mismatched target raises WrongMethodTypeException; neither is an
     * Error, so the last catch wraps them in BootstrapMethodError, while Errors from the bootstrap
     * pass through as they are.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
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

    /**
     * A LinkageError already set as the cause is returned as it is. Otherwise
     * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError; the new error's cause is the original cause, or the exception
     * itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // At call sites T is inferred as RuntimeException, so checked throwables escape unchecked;
      // the return type lets callers write throw Linkage.pass(...) so the compiler sees the path
      // end.
      throw (T) thrown;
    }
  }
}
