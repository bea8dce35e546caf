/*
 * Supplies the print service as a ContextImpl.ServiceFetcher, but its constructor and
 * createService do not run their bodies directly: each goes through a CallSite built by
 * Robolectric's InvokeDynamicSupport bootstrap. Each entry point first reads its CallSite or
 * MethodHandle from a seven-slot Linkage cache shared by all instances, resolving and storing it
 * on first use, and then calls the site's target with invokeExact. The private $$robo$$ methods
 * hold the bodies and are handed to the bootstrap as method handles. The constructor runs
 * $$robo$init before its own call site, so the per-instance data from bootstrapInit exists before
 * any target sees the object.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.print.IPrintManager;
import android.print.PrintManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A failure to resolve any handle or site is cached as a LinkageError in its slot, so later calls
 * rethrow that error instead of retrying.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$51 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  ContextImpl$51() {
    // This runs first so that __robo_data__ is already set when the constructor's call-site target
    // receives this instance.
    $$robo$init();
    Linkage linked = Linkage.cells.get(0);
    if (null == linked) {
      try {
        // Slot 0 holds the constructor site; the arguments are lookup, name, type, the body handle
        // and a trailing 0, which match the five parameters of bootstrapType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(0, null, err);
      }
    }
    // invokeExact requires the call type (ContextImpl$51)void to match exactly; Linkage.site has
    // already rejected any target whose type differs from constructorType.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(this);
    } catch (Throwable t) {
      // pass rethrows checked throwables without wrapping them; the throw keyword only marks for
      // the compiler that control ends here.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (null == linked) {
      try {
        // Slot 1 holds the bootstrap handle that both the constructor site and the createService
        // site reuse.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException origin) {
        // Reflective exceptions are turned into LinkageErrors so that a single error type can be
        // cached and rethrown.
        linked = Linkage.keep(1, null, Linkage.failure(origin));
      } catch (LinkageError err) {
        linked = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class,
        MethodHandle.class, int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[] {ContextImpl$51.class};
    return MethodType.methodType(Void.TYPE, params);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (null == linked) {
      try {
        // findSpecial with this class as caller binds the private body exactly, with no virtual
        // dispatch to an override.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$51.class, "$$robo$$android_app_ContextImpl_51$__constructor__", noArgType(), ContextImpl$51.class), null);
      } catch (ReflectiveOperationException origin) {
        linked = Linkage.keep(2, null, Linkage.failure(origin));
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgType() {
    Class<?>[] params = new Class<?>[] {};
    return MethodType.methodType(Void.TYPE, params);
  }

  @Override
  public Object createService(ContextImpl contextImpl) {
    // Slot 3 caches the createService site, and slot 4 caches the handle to its private body.
    Linkage linked = Linkage.cells.get(3);
    if (null == linked) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(3, null, err);
      }
    }
    try {
      // The result is whatever the site's target returns; when that target is the private body,
      // each call builds a new PrintManager, because nothing here keeps one.
      return ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(this, contextImpl);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] params = new Class<?>[] {ContextImpl$51.class, ContextImpl.class};
    return MethodType.methodType(Object.class, params);
  }

  private static MethodHandle createServiceHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (null == linked) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$51.class, "$$robo$$android_app_ContextImpl_51$createService", createServiceType(), ContextImpl$51.class), null);
      } catch (ReflectiveOperationException origin) {
        linked = Linkage.keep(4, null, Linkage.failure(origin));
      } catch (LinkageError err) {
        linked = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceType() {
    Class<?>[] params = new Class<?>[] {ContextImpl.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Holds the per-instance value that the bootstrapInit site returns; it is transient, so Java
   * serialization skips it.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null guard makes initialization happen once per instance: a repeat call keeps the
    // existing data.
    if (__robo_data__ == null) {
      Linkage linked = Linkage.cells.get(5);
      if (null == linked) {
        try {
          // Slot 5 uses bootstrapInit, whose three-parameter type takes no body handle and no
          // trailing int.
          linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
              initializingType()), null);
        } catch (LinkageError err) {
          linked = Linkage.keep(5, null, err);
        }
      }
      try {
        __robo_data__ = ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(this);
      } catch (Throwable t) {
        throw Linkage.<RuntimeException>pass(t);
      }
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (null == linked) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException origin) {
        linked = Linkage.keep(6, null, Linkage.failure(origin));
      } catch (LinkageError err) {
        linked = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static MethodType initializingType() {
    Class<?>[] params = new Class<?>[] {ContextImpl$51.class};
    return MethodType.methodType(Object.class, params);
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void __constructor__() {
    $$robo$$android_app_ContextImpl_51$__constructor__();
  }

  private void $$robo$$android_app_ContextImpl_51$__constructor__() {
  }

  private final Object $$robo$$android_app_ContextImpl_51$createService(ContextImpl ctx) {
    // Fetches the print service binder and wraps it as an IPrintManager proxy for the manager to
    // call.
    IBinder b = ServiceManager.getService(Context.PRINT_SERVICE);
    IPrintManager service = IPrintManager.Stub.asInterface(b);
    // The manager receives the outer context, the calling user id, and the app id derived from
    // this process's uid.
    return new PrintManager(ctx.getOuterContext(), service, UserHandle.myUserId(), UserHandle.getAppId(Process.myUid()));
  }

  /** Per-slot cache of resolved call sites and method handles, or the error met while resolving them. */
  private static final class Linkage {
    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The slots are 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 createService
     * site, 4 createService body, 5 init site and 6 bootstrapInit handle.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    private final Object value;
    private final LinkageError error;

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer store; a thread that loses a race returns the
      // winner's entry, so every thread sees the same value or error.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (null != this.error) {
        // A stored failure is rethrown on every later use, and the slot is never cleared.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object callsite = bootstrap.invokeWithArguments(args);
        if (!(callsite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType that follows lookup and name; a target of any other type would
        // break the later invokeExact, so it is rejected here.
        if (!(((java.lang.invoke.CallSite) callsite).getTarget().type().equals(args[2]))) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return callsite;
      } catch (Error er) {
        throw er;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) ||
            (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Calls the bootstrap and casts its result to the Class in args[2] through an identity
        // handle.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error er) {
        throw er;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError failure(ReflectiveOperationException origin) {
      // A cause that is already a LinkageError is returned as it is; for example, a
      // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception, and kinds not matched fall back to IncompatibleClassChangeError.
      if (!(origin.getCause() instanceof LinkageError)) {
        LinkageError err = new IncompatibleClassChangeError(origin.getMessage());
        if (origin instanceof IllegalAccessException) {
          err = new IllegalAccessError(origin.getMessage());
        }
        if (origin instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(origin.getMessage());
        }
        if (origin instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(origin.getMessage());
        }
        err.initCause((origin.getCause() == null) ? origin : origin.getCause());
        return err;
      }
      return (LinkageError) origin.getCause();
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      // The cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
      // RuntimeException return type lets callers write throw pass(t).
      throw (T) cause;
    }
  }
}
