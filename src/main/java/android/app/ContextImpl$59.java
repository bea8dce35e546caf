/*
 * Supplies the alarm service for a context through a ServiceFetcher whose construction and
 * createService calls are each routed through a lazily linked CallSite before reaching the private
 * bodies holding the real logic. The static helpers build MethodTypes and look up MethodHandles.
 * The nested Linkage caches each handle, call site or linking error in one of seven shared cells,
 * so each is resolved once per class rather than per call. Construction runs the init site first,
 * which stores per-instance data in __robo_data__, and only then the constructor site.
 */
package android.app;

import android.app.job.IJobScheduler;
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
 * Implements ShadowedObject so that the value stored by $$robo$init can be read back through
 * $$robo$getData.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$59 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Holds whatever the init call site returned; null means the instance has not been initialized
   * yet, and transient keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_59$__constructor__();
  }

  /**
   * Order matters: the init site fills __robo_data__ before the constructor site runs, so whatever
   * target the constructor site is linked to already sees the instance data.
   */
  ContextImpl$59() {
    $$robo$init();
    siteConstructor(this);
  }

  /**
   * Goes through the call site in cell 3 instead of calling the private body directly, so the
   * linked target decides what is returned for ctx.
   */
  @Override
  public java.lang.Object createService(ContextImpl ctx) {
    return siteCreateService(this, ctx);
  }

  private void $$robo$$android_app_ContextImpl_59$__constructor__() {  }

  /**
   * Real service body, reached through the handle built in createServiceHandle: fetches the binder
   * registered under "jobscheduler" and wraps its IJobScheduler interface in a JobSchedulerImpl.
   */
  private final java.lang.Object $$robo$$android_app_ContextImpl_59$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService("jobscheduler");
    return new JobSchedulerImpl(IJobScheduler.Stub.asInterface(b));
  }

  protected void $$robo$init() {
    // The null check keeps the first stored value, so calling $$robo$init again leaves existing
    // data in place.
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void siteConstructor(ContextImpl$59 instance) {
    // Cell 0 holds the constructor CallSite; the first call builds it from the lookup, the name,
    // the (ContextImpl$59)void type, the target handle and a trailing 0, matching the five
    // parameters of bootstrapType.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(
            ContextImpl$59.bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            ContextImpl$59.constructorType(),
            ContextImpl$59.constructorHandle(),
            0), null);
      } catch (LinkageError failure) {
        // The error is cached as well, so every later construction rethrows it instead of retrying
        // the bootstrap.
        linked = Linkage.keep(0, null, failure);
      }
    }
    // Any Throwable from the target is rethrown unchanged through pass, even checked ones this
    // method does not declare.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Resolves InvokeDynamicSupport.bootstrap once into cell 1; the constructor site and the
        // createService site share this handle.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ContextImpl$59.bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        // Reflective exceptions are mapped to a matching LinkageError, so a cell only ever stores
        // that kind of error.
        linked = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = { ContextImpl$59.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch
        // and adds the receiver as the first parameter, giving (ContextImpl$59)void, which equals
        // constructorType and passes the type check in Linkage.site.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$59.class, "$$robo$$android_app_ContextImpl_59$__constructor__", ContextImpl$59.noArgType(), ContextImpl$59.class), null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgType() {
    Class<?>[] parameters = {  };
    return MethodType.methodType(void.class, parameters);
  }

  private static java.lang.Object siteCreateService(ContextImpl$59 instance, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(
            ContextImpl$59.bootstrapHandle(),
            MethodHandles.lookup(),
            "createService",
            ContextImpl$59.createServiceSiteType(),
            ContextImpl$59.createServiceHandle(),
            0), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] parameters = { ContextImpl$59.class, ContextImpl.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // Adding the receiver to (ContextImpl)Object yields (ContextImpl$59, ContextImpl)Object,
        // exactly the type createServiceSiteType asks for.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$59.class, "$$robo$$android_app_ContextImpl_59$createService", ContextImpl$59.createServiceType(), ContextImpl$59.class), null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?>[] parameters = { ContextImpl.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static java.lang.Object siteInit(ContextImpl$59 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // The init site uses the three-argument bootstrapInit, so no target handle or trailing int
        // is passed here.
        linked = Linkage.keep(5, Linkage.site(
            ContextImpl$59.initBootstrapHandle(),
            MethodHandles.lookup(),
            "initializing",
            ContextImpl$59.initSiteType()), null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ContextImpl$59.initBootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = { ContextImpl$59.class };
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Cell layout: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService
     * site, 4 createService handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet from null means the first thread to finish wins; a racing thread's result is
      // dropped, and it returns the stored entry, so all callers share one handle or one error.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A stored error is rethrown on every access, making a failed link permanent for the class.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType, after lookup and name; a target of another type
        // would make invokeExact fail. For example, a (ContextImpl$59)Object target for the
        // constructor site is rejected against (ContextImpl$59)void.
        if (!((CallSite) made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
      // that exception. A cause that is already a LinkageError is returned as is, and unmatched
      // types fall back to IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

}
