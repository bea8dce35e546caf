/*
 * Supplies a camera service object for a context: createService hands the context to a new
 * CameraManager, but only by way of a call site that InvokeDynamicSupport.bootstrap links against
 * the private body method, so that site's target decides what actually runs. The constructor
 * follows the same pattern. $$robo$init fills the per-instance data once from an initializing site
 * built by bootstrapInit. Seven static cells in Linkage cache the bootstrap handles, the body
 * handles and the linked sites. Each cell is filled lazily on first use and shared by all
 * instances, and a failed link is cached too and rethrown on each later use.
 */
package android.app;

import android.hardware.camera2.CameraManager;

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
    "This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for"
        + " it.")
public class ContextImpl$48 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Per-instance value returned by the initializing call site; transient, so Java serialization
   * skips it, and null until $$robo$init stores a value.
   */
  public transient Object __robo_data__;
  private void $$robo$$android_app_ContextImpl_48$__constructor__() {
  }
  /**
   * Real body of createService, reached only through the handle cached in cell 4 and the call site
   * cached in cell 3.
   */
  private final Object $$robo$$android_app_ContextImpl_48$createService(ContextImpl ctx){
    return new CameraManager(ctx);
  }
  private void __constructor__() {
    $$robo$$android_app_ContextImpl_48$__constructor__();
  }
  /**
   * The per-instance data is set before the constructor site is dispatched, so it is already
   * present when that site's target runs.
   */
  ContextImpl$48() {
    $$robo$init();
    constructorSite(this);
  }
  @Override
  public Object createService(ContextImpl ctx) {
    return createServiceSite(this, ctx);
  }
  /**
   * The null check means a repeated call keeps the first value instead of linking or invoking the
   * initializing site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Cell 0 holds the linked constructor site; the bootstrap call receives the lookup, the name,
   * the type (ContextImpl$48)void, the constructor body handle and a trailing int 0.
   */
  private static void constructorSite(final ContextImpl$48 fetcher) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, ContextImpl$48.class), constructorBodyHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact type (ContextImpl$48)void, which Linkage.site has already
    // checked against the site's target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable throwable) {
      // pass rethrows the throwable as it is, checked or not, so callers see the body's own
      // exception rather than a wrapper.
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 1 holds a static handle to InvokeDynamicSupport.bootstrap of type (Lookup, String,
   * MethodType, MethodHandle, int)CallSite; both the constructor site and the createService site
   * use it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)), null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures are turned into the matching LinkageError, so they are cached
        // and rethrown the same way as linkage errors.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * findSpecial with this class as the special caller yields a handle to the private constructor
   * body; with the receiver added, its type is (ContextImpl$48)void.
   */
  private static MethodHandle constructorBodyHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$48.class, "$$robo$$android_app_ContextImpl_48$__constructor__", MethodType.methodType(void.class), ContextImpl$48.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Same scheme as constructorSite, using cells 3 and 4; the site type (ContextImpl$48,
   * ContextImpl)Object must match the target exactly, or Linkage.site throws
   * WrongMethodTypeException.
   */
  private static Object createServiceSite(final ContextImpl$48 fetcher, ContextImpl ctx) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", MethodType.methodType(Object.class, ContextImpl$48.class, ContextImpl.class), createServiceBodyHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher, ctx);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static MethodHandle createServiceBodyHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$48.class, "$$robo$$android_app_ContextImpl_48$createService", MethodType.methodType(Object.class, ContextImpl.class), ContextImpl$48.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Cell 5 holds a site named initializing, built by bootstrapInit from only the lookup, the name
   * and the type, with no body handle; the value it returns becomes __robo_data__.
   */
  private static Object initSite(final ContextImpl$48 fetcher) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, ContextImpl$48.class)), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(fetcher);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /** Caches linked call sites and handles per cell, remembering linkage failures. */
  private static final class Linkage {

    /**
     * Indexes 0 to 6, one per site or handle above; once a cell is set, keep never replaces it.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first writer win: a thread that loses the race discards its own
     * result and returns the stored one, so every caller for an index sees the same value or
     * error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown again on every call, so a failed link fails each later use in the
     * same way, without a retry.
     */
    Object get() {
      if (null != error) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the caller's MethodType, and the returned site's target must equal it; for
     * example, the createService site needs (ContextImpl$48, ContextImpl)Object. Errors pass
     * through unchanged, while other throwables are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrapper, Object... args) {
      try {
        Object site = bootstrapper.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        MethodHandle target = ((CallSite) site).getTarget();
        if (!target.type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrapper with at least two parameters whose first is Lookup, then casts its
     * result to the class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrapper, Object... args) {
      try {
        MethodType mt = bootstrapper.type();
        if (mt.parameterCount() < 2 || mt.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class) args[2]).invoke(bootstrapper.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * An existing LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod
     * and NoSuchField map to their Error forms, anything else to IncompatibleClassChangeError,
     * with the cause or the exception itself attached.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) { error = new IllegalAccessError(e.getMessage()); }
      if (e instanceof NoSuchMethodException) { error = new NoSuchMethodError(e.getMessage()); }
      if (e instanceof NoSuchFieldException) { error = new NoSuchFieldError(e.getMessage()); }
      error.initCause(null != e.getCause() ? e.getCause() : e);
      return error;
    }

    /**
     * The unchecked cast to T lets any throwable escape without a throws clause; the method always
     * throws, and its RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
}
