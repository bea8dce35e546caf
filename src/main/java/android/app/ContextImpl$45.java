/*
 * Provides the fetcher that builds a WindowManagerImpl for a ContextImpl. When the context has no
 * display, it uses a default display that it caches. Its getService and constructor body run
 * through call sites that Robolectric's InvokeDynamicSupport bootstraps with handles to the
 * private methods holding the real code. Sites and handles are linked lazily into seven static
 * cells of the nested Linkage holder. Each cell keeps either its first linked value or the error
 * from linking it. The constructor fills __robo_data__ through the "initializing" site before
 * running its own body through cell 0.
 */
package android.app;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManagerImpl;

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
public class ContextImpl$45 extends ContextImpl.ServiceFetcher implements ShadowedObject {
  /**
   * Holds the default display, looked up on the first getService call whose context has no
   * display. Later such calls on the same fetcher reuse it, and it is never cleared.
   */
  Display mDefaultDisplay;

  /**
   * Holds the real getService code, reached only through the cell 4 handle. The context's own
   * display takes priority. For example, a context whose mDisplay is set gets a WindowManagerImpl
   * over that display, and the cached default is neither read nor filled.
   */
  private final Object $$robo$$android_app_ContextImpl_45$getService(
      ContextImpl ctx) {
    Display display = ctx.mDisplay;
    if (display == null) {
      if (mDefaultDisplay == null) {
        // Looks up DisplayManager by the "display" service name on the outer context. Its display
        // for Display.DEFAULT_DISPLAY is what gets cached.
        DisplayManager dm =
            (DisplayManager) ctx.getOuterContext().getSystemService("display");
        mDefaultDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
      }
      display = mDefaultDisplay;
    }
    // A new WindowManagerImpl is built on every call; only the display is cached, not the manager.
    return new WindowManagerImpl(display);
  }

  /**
   * The cell 2 handle looks up this empty body by its exact name, so a rename breaks constructor
   * linking.
   */
  private void $$robo$$android_app_ContextImpl_45$__constructor__() {}
  private void __constructor__() {
    $$robo$$android_app_ContextImpl_45$__constructor__();
  }

  /**
   * __robo_data__ is set first, so it is already in place when the constructor body runs through
   * its site.
   */
  ContextImpl$45() {
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Stores what the "initializing" site returned for this instance. It is null until then, and
   * transient so serialization skips it.
   */
  @SuppressWarnings("VisibilityModifier")
  public transient Object __robo_data__;

  /**
   * Delegates to the cell 3 call site instead of the private body, so whatever target that site
   * holds produces the result.
   */
  @Override
  public Object getService(final ContextImpl impl) {
    return invokeGetService(this, impl);
  }

  private static void invokeConstructor(ContextImpl$45 self) {
    // An empty cell means not yet linked. If threads race, keep retains only the first stored
    // result and every caller uses that one.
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
          // The linking error is stored, so later constructions fail with the same error instead
          // of retrying.
          linkage = Linkage.keep(0, null, e);
        }
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Loads the MethodHandle that performs the actual bootstrapping.
   */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, used to link both the
    // constructor site and the getService site.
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
          // Converts a reflective lookup failure into the matching LinkageError, so the cell
          // always holds a LinkageError.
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
    // Must line up with the argument list given to site: Lookup, method name, MethodType, target
    // MethodHandle, and int 0.
    Class<?>[] parameterTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = {ContextImpl$45.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * findSpecial with this class as caller gives a non-virtual handle to the private body. With the
   * receiver added, its type is (ContextImpl$45)void, the same as constructorType.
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
                          ContextImpl$45.class,
                          "$$robo$$android_app_ContextImpl_45$__constructor__",
                          noArgsType(),
                          ContextImpl$45.class),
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

  private static Object invokeGetService(ContextImpl$45 self, final ContextImpl impl) {
    // Cell 3 holds the getService site. Linking it first fetches the cell 1 bootstrap and the cell
    // 4 target handle, linking those cells too if they are empty.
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
                      "getService",
                      getServiceType(),
                      getServiceHandle(),
                      0),
                  null);
        } catch (LinkageError e) {
          linkage = Linkage.keep(3, null, e);
        }
      }
    }
    try {
      // invokeExact matches only (ContextImpl$45, ContextImpl)Object, which is why the arguments
      // and the Object return are kept in exactly these static types.
      return ((CallSite) linkage.get()).getTarget().invokeExact(self, impl);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType getServiceType() {
    Class<?>[] parameterTypes = {ContextImpl$45.class, ContextImpl.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static MethodHandle getServiceHandle() {
    Linkage linkage = Linkage.cells.get(4);
    {
      if (linkage == null) {
        try {
          linkage =
              Linkage.keep(
                  4,
                  MethodHandles.lookup()
                      .findSpecial(
                          ContextImpl$45.class,
                          "$$robo$$android_app_ContextImpl_45$getService",
                          getServiceHandleType(),
                          ContextImpl$45.class),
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
   * After findSpecial adds the receiver, this becomes (ContextImpl$45, ContextImpl)Object, equal
   * to getServiceType.
   */
  private static MethodType getServiceHandleType() {
    Class<?>[] parameterTypes = {ContextImpl.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  protected void $$robo$init() {
    // Runs the init site only while the field is null. A null result therefore causes the site to
    // run again on the next call.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object invokeInit(ContextImpl$45 self) {
    Linkage linkage = Linkage.cells.get(5);
    {
      if (linkage == null) {
        try {
          // This site gets only lookup, name and type, with no target handle, matching the
          // three-parameter bootstrapInit signature in cell 6.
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
    Class<?>[] parameterTypes = {ContextImpl$45.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * Holds each linked call site or handle, or the error raised while linking it, in a fixed cell.
   */
  private static final class Linkage {
    /**
     * Cells 0 to 6 hold, in order, the constructor site, the bootstrap handle, the constructor
     * handle, the getService site, the getService handle, the init site, and the init bootstrap
     * handle. They are static and shared by all instances.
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
      // compareAndSet writes only into an empty cell, and the value is read back afterwards. This
      // way every caller returns the single stored Linkage, even after losing a race.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is thrown on each access, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }

    /** Bootstraps a dynamic site like the JVM would before it reached the Java level. */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // The site is rejected unless it is a CallSite whose target type equals arguments[2].
        // Errors are rethrown unchanged, and any other Throwable becomes a BootstrapMethodError.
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
      // A cause that is already a LinkageError is returned directly. Otherwise
      // NoSuchMethodException maps to NoSuchMethodError, IllegalAccessException to
      // IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError. For example, a renamed getService body turns findSpecial's
      // NoSuchMethodException into NoSuchMethodError.
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError) exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        error = new NoSuchFieldError(exception.getMessage());
      // The cause is set to the underlying cause when present, otherwise to the reflective
      // exception, so neither is lost.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /** Simple helper to rethrow checked exceptions in callsites. The generic hides the cast. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Because of erasure, the cast does nothing at run time and the throwable leaves unchanged.
      // Declaring a RuntimeException return lets callers write "throw" in front of the call.
      throw (T) throwable;
    }
  }
}
