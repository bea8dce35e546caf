/*
 * Keeps the list of partial capture results that make up one total capture result. Each public
 * constructor and getPartialResults goes through a CallSite built once by InvokeDynamicSupport's
 * bootstrap, and each site's default target is the matching private $$robo$$ method that holds the
 * real body. The nested Linkage class stores every bootstrap handle, default handle and call site,
 * or the error from linking it, in one shared nine-slot atomic array. Because of this, linking
 * runs at most once per slot, and later calls reuse the stored object or rethrow the stored error.
 * Both constructors run $$robo$init before dispatching, so __robo_data__ is filled before the
 * constructor call site runs.
 */
package android.hardware.camera2;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric"
    + " shadow for it.")
public class TotalCaptureResult extends CaptureResult implements ShadowedObject {
  /**
   * Both $$robo$$ constructor bodies set this to a non-null list.
   */
  private List<CaptureResult> mPartialResults;

  private void $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(CameraMetadataNative results, CaptureRequest parent,
      CaptureResultExtras extras, List<CaptureResult> partials) {
    // A null argument becomes an empty mutable list. A non-null list is stored by reference, not
    // copied, so later changes the caller makes to it still show through getPartialResults.
    if (partials == null) {
      mPartialResults = new ArrayList<CaptureResult>();
    } else {
      mPartialResults = partials;
    }
  }

  /**
   * results and sequenceId are not used here; the super constructor has already taken them.
   */
  private void $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(CameraMetadataNative results, int sequenceId) {
    mPartialResults = new ArrayList<CaptureResult>();
  }

  /**
   * Wraps the list as a read-only view, so callers cannot change it, but changes to the backing
   * list remain visible.
   */
  private final List<CaptureResult> $$robo$$android_hardware_camera2_TotalCaptureResult$getPartialResults() {
    return java.util.Collections.unmodifiableList(mPartialResults);
  }

  /**
   * Per-instance data: initSite fills it and $$robo$getData returns it.
   */
  public transient Object __robo_data__;

  private void __constructor__(CameraMetadataNative results, CaptureRequest parent,
      CaptureResultExtras extras, List<CaptureResult> partials) {
    $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(results, parent, extras, partials);
  }

  public TotalCaptureResult(CameraMetadataNative results, CaptureRequest parent,
      CaptureResultExtras extras, List<CaptureResult> partials) {
    // The order matters: super runs first, then $$robo$init fills __robo_data__, and only then
    // does the call site decide what body runs.
    super(results, parent, extras);
    $$robo$init();
    constructorSite(this, results, parent, extras, partials);
  }

  private void __constructor__(CameraMetadataNative results, int sequenceId) {
    $$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__(results, sequenceId);
  }

  public TotalCaptureResult(CameraMetadataNative results, int sequenceId) {
    super(results, sequenceId);
    $$robo$init();
    constructorIntSite(this, results, sequenceId);
  }

  public List<CaptureResult> getPartialResults() {
    return getPartialResultsSite(this);
  }

  protected void $$robo$init() {
    // The null check means initSite runs only once per instance, even when $$robo$init is called
    // more than once.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(TotalCaptureResult receiver, CameraMetadataNative results,
      CaptureRequest parent, CaptureResultExtras extras, List partials)  {
    // Slot 0 holds this constructor's CallSite. On first use it is linked with name
    // "__constructor__", constructorType and constructorHandle as the default target. A
    // LinkageError is stored instead, so every later call rethrows that same error.
    Linkage linkage = Linkage.cells.get(0);
    if (null == linkage) try {
      linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(0, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, results, parent, extras, partials);
    } catch (Throwable t) {
      // pass throws t unchanged, even if it is checked. The throw keyword only satisfies the
      // compiler.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle that all three non-init sites share. Its parameters
    // (Lookup, String, MethodType, MethodHandle, int) match the five arguments that Linkage.site
    // passes.
    Linkage linkage = Linkage.cells.get(1);
    if (null == linkage) try {
      linkage = Linkage.keep(1, lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      // Reflective failures are turned into a LinkageError so that they are stored and rethrown
      // like any other link error.
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * Equals constructorHandleType with the receiver added in front. A findSpecial handle takes that
   * receiver as its first parameter, and Linkage.site checks that the target type equals this
   * type.
   */
  private static MethodType constructorType() {
    Class<?>[] types = {TotalCaptureResult.class, CameraMetadataNative.class, CaptureRequest.class, CaptureResultExtras.class, List.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (null == linkage) try {
      // findSpecial with TotalCaptureResult as the special caller gives a non-virtual handle to
      // the private body. This works because lookup() is taken from inside this class.
      linkage = Linkage.keep(2, lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__", constructorHandleType(), TotalCaptureResult.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorHandleType() {
    Class<?>[] types = {CameraMetadataNative.class, CaptureRequest.class, CaptureResultExtras.class, List.class};
    return MethodType.methodType(void.class, types);
  }

  private static void constructorIntSite(TotalCaptureResult receiver, CameraMetadataNative results,
      int sequenceId)  {
    // Slot 3 is the call site for the (results, sequenceId) constructor. It is linked and cached
    // the same way as slot 0, with constructorIntHandle as the default target.
    Linkage linkage = Linkage.cells.get(3);
    if (null == linkage) try {
      linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), lookup(), "__constructor__", constructorIntType(), constructorIntHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(3, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver, results, sequenceId);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType constructorIntType() {
    Class<?>[] types = {TotalCaptureResult.class, CameraMetadataNative.class, int.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorIntHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (null == linkage) try {
      // Slot 4 holds the default handle for the int constructor. Its body ignores both arguments.
      linkage = Linkage.keep(4, lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$__constructor__", constructorIntHandleType(), TotalCaptureResult.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorIntHandleType() {
    Class<?>[] types = {CameraMetadataNative.class, int.class};
    return MethodType.methodType(void.class, types);
  }

  private static List getPartialResultsSite(TotalCaptureResult receiver)  {
    // Slots 5 and 6 are the call site and default handle for getPartialResults.
    Linkage linkage = Linkage.cells.get(5);
    if (null == linkage) try {
      linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), lookup(), "getPartialResults", getPartialResultsType(), getPartialResultsHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(5, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    try {
      // The (List) cast is needed because invokeExact requires the written return type to match
      // the site's type, which returns List.
      return (List) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType getPartialResultsType() {
    Class<?>[] types = {TotalCaptureResult.class};
    return MethodType.methodType(List.class, types);
  }

  private static MethodHandle getPartialResultsHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (null == linkage) try {
      linkage = Linkage.keep(6, lookup().findSpecial(TotalCaptureResult.class, "$$robo$$android_hardware_camera2_TotalCaptureResult$getPartialResults", getPartialResultsHandleType(), TotalCaptureResult.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    return (MethodHandle) linkage.get();
  }

  private static MethodType getPartialResultsHandleType() {
    Class<?>[] types = {};
    return MethodType.methodType(List.class, types);
  }

  private static Object initSite(TotalCaptureResult receiver)  {
    Linkage linkage = Linkage.cells.get(7);
    if (null == linkage) try {
      // Slot 7 has no default handle. bootstrapInit takes only lookup, name and type, and the
      // target returns the object stored in __robo_data__.
      linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), lookup(), "initializing", initSiteType()), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(7, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Slot 8 holds the bootstrap handle for the init site. Its type is given by bootstrapInitType.
    Linkage linkage = Linkage.cells.get(8);
    if (null == linkage) try {
      linkage = Linkage.keep(8, lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(8, null, error);
    }
    // if linkage.value != null here then linkage.error == null
    // if linkage.error != null here then linkage.value == null
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class<?>[] types = {TotalCaptureResult.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodHandles.Lookup lookup() {
    // Must be called from this class, so that the lookup can reach the private $$robo$$ methods.
    return MethodHandles.lookup();
  }

  private static final class Linkage {
    /**
     * The nine cells, indexed 0 to 8, are static and shared by all instances. Each Linkage in them
     * holds either a value or an error, never both.
     */
    @SuppressWarnings("AtomicReferenceArrayConstructor")
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int at, Object value, LinkageError error) {
      // compareAndSet stores a Linkage only into an empty slot. For example, if threads A and B
      // both find slot 0 empty and both link, and A stores first, then B's store fails and B gets
      // back A's Linkage, so every caller uses the same object.
      cells.compareAndSet(at, null, new Linkage(value, error));
      return cells.get(at);
    }

    Object get() {
      // A stored error is thrown again on each call rather than linking again.
      if (null != error) throw error;
      return value;
    }

    /**
     * args[2] is the expected MethodType. For example, constructorSite passes (lookup, name, type,
     * handle, 0), so args[2] is constructorType. Errors pass through unchanged; any other
     * Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap must take at least two parameters, and its first must be a Lookup.
        // Otherwise a BootstrapMethodError is thrown.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle for class args[2], called with invoke, converts the bootstrap's
        // result to that type, or throws if it cannot.
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as it is. Otherwise the exception type
      // picks the error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
      // gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
      // gives IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      // The new error's cause is the original cause if there is one. Otherwise it is the exception
      // itself, so a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
      // that exception.
      error.initCause((null == e.getCause()) ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to E is erased at runtime, which lets checked Throwables from invokeExact
     * leave methods that declare no checked exceptions.
     */
    @SuppressWarnings("unchecked") static <E extends Throwable> RuntimeException pass(Throwable e) throws E { throw (E) e; }
  }
}
