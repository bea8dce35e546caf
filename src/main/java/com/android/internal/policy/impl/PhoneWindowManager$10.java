/*
 * A factory that hands back its owner's HideNavInputEventReceiver, bound to the InputChannel and
 * Looper it is given. Its constructor, the factory method and per-instance setup each run through
 * a CallSite produced by a bootstrap method in Robolectric's InvokeDynamicSupport, so the
 * bootstrap decides which target runs. Handles and sites are looked up lazily and stored in the
 * static Linkage.cells slots, a failed lookup being stored and rethrown in place of a value. In
 * the one-argument constructor, owner is set before $$robo$init fills __robo_data__, and both
 * happen before the constructor site runs.
 */
package com.android.internal.policy.impl;

import android.os.Looper;
import android.view.InputChannel;
import android.view.InputEventReceiver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$10 implements InputEventReceiver.Factory, ShadowedObject {

  /**
   * Outer PhoneWindowManager that owns each receiver created here. It is null after the
   * no-argument constructor.
   */
  PhoneWindowManager owner;

  private void __constructor__(PhoneWindowManager owner) {
    $$robo$$com_android_internal_policy_impl_PhoneWindowManager_10$__constructor__(owner);
  }

  @Override
  public InputEventReceiver createInputEventReceiver(InputChannel inputChannel, Looper looper) {
    // Routes through invokeCreateInputEventReceiver so the bootstrap's chosen target runs;
    // inputChannel and looper are passed on unchanged.
    return invokeCreateInputEventReceiver(this, inputChannel, looper);
  }

  /**
   * A qualified inner-class creation with a null owner throws NullPointerException, so this body
   * needs owner to be set.
   */
  private final InputEventReceiver $$robo$$com_android_internal_policy_impl_PhoneWindowManager_10$createInputEventReceiver(InputChannel inputChannel, Looper looper) {
    return owner.new HideNavInputEventReceiver(inputChannel, looper);
  }

  /**
   * Holds what the "initializing" site returned for this instance. It is null until $$robo$init
   * runs and is skipped by Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Fills the field only while it is null, so repeated calls reuse the first non-null result.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(PhoneWindowManager$10 target, PhoneWindowManager owner) {
    // Slot 0 caches the constructor site. If racing threads both build one, keep keeps the first
    // and hands that same site to each of them.
    Linkage resolved = Linkage.cells.get(0);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError failure) {
        resolved = Linkage.keep(0, null, failure);
      }
    }

    try {
      ((CallSite) resolved.get()).getTarget().invokeExact(target, owner);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(Void.TYPE, PhoneWindowManager$10.class, PhoneWindowManager.class);
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage resolved = Linkage.cells.get(1);
    if (resolved == null) {
      try {
        // findStatic fails with a ReflectiveOperationException, which Linkage.failure turns into a
        // LinkageError before it is cached.
        resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        resolved = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        resolved = Linkage.keep(1, null, failure);
      }
    }

    return (java.lang.invoke.MethodHandle) resolved.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage resolved = Linkage.cells.get(2);
    if (resolved == null) {
      try {
        // findSpecial with this class as caller gives a direct handle to the private empty
        // constructor body, and the handle takes the receiver as its first argument.
        resolved = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$10.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_10$__constructor__", constructorType(), PhoneWindowManager$10.class), null);
      } catch (ReflectiveOperationException failure) {
        resolved = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        resolved = Linkage.keep(2, null, failure);
      }
    }

    return (java.lang.invoke.MethodHandle) resolved.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, PhoneWindowManager.class);
  }

  /**
   * No work here; the field assignment in the Java constructor precedes the site call.
   */
  private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_10$__constructor__(PhoneWindowManager owner) {}

  private static InputEventReceiver invokeCreateInputEventReceiver(PhoneWindowManager$10 target, InputChannel inputChannel, Looper looper) {
    // Slot 3 is the "createInputEventReceiver" site. It is bootstrapped from createHandle once and
    // then reused for each receiver request.
    Linkage resolved = Linkage.cells.get(3);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createInputEventReceiver", createSiteType(), createHandle(), 0), null);
      } catch (LinkageError failure) {
        resolved = Linkage.keep(3, null, failure);
      }
    }

    try {
      // The cast fixes the symbolic return type at InputEventReceiver. Without it, invokeExact
      // would see an Object return, not match createSiteType, and throw WrongMethodTypeException.
      return (InputEventReceiver) ((CallSite) resolved.get()).getTarget().invokeExact(target, inputChannel, looper);
    } catch (Throwable failure) {
      // Exceptions from the target, checked or not, reach the caller unwrapped.
      throw Linkage.pass(failure);
    }
  }

  private static MethodType createSiteType() {
    // The receiver comes first here, while createType leaves it out because findSpecial supplies
    // it. For example, (PhoneWindowManager$10, InputChannel, Looper)InputEventReceiver corresponds
    // to (InputChannel, Looper)InputEventReceiver.
    return MethodType.methodType(InputEventReceiver.class, PhoneWindowManager$10.class, InputChannel.class, Looper.class);
  }

  private static java.lang.invoke.MethodHandle createHandle() {
    Linkage resolved = Linkage.cells.get(4);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$10.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_10$createInputEventReceiver", createType(), PhoneWindowManager$10.class), null);
      } catch (ReflectiveOperationException failure) {
        resolved = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        resolved = Linkage.keep(4, null, failure);
      }
    }

    return (java.lang.invoke.MethodHandle) resolved.get();
  }

  private static MethodType createType() {
    return MethodType.methodType(InputEventReceiver.class, InputChannel.class, Looper.class);
  }

  private static java.lang.Object invokeInit(PhoneWindowManager$10 target) {
    Linkage resolved = Linkage.cells.get(5);
    if (resolved == null) {
      try {
        // The init site gets only lookup, name and type, so it is bootstrapped through
        // bootstrapInit from slot 6.
        resolved = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError failure) {
        resolved = Linkage.keep(5, null, failure);
      }
    }

    try {
      return ((CallSite) resolved.get()).getTarget().invokeExact(target);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, PhoneWindowManager$10.class);
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage resolved = Linkage.cells.get(6);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        resolved = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        resolved = Linkage.keep(6, null, failure);
      }
    }

    return (java.lang.invoke.MethodHandle) resolved.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  /**
   * owner is assigned before init and invokeConstructor run, so both see it.
   */
  PhoneWindowManager$10(PhoneWindowManager owner) {
    this.owner = owner;
    $$robo$init();
    invokeConstructor(this, owner);
  }

  /**
   * Leaves owner null and never runs the constructor site; only __robo_data__ is filled.
   */
  public PhoneWindowManager$10() {
    $$robo$init();
  }

  // Caches each resolved call site or handle, or the linkage error, once per slot.
  private final static class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 factory site, 4 factory
     * handle, 5 init site, 6 init bootstrap.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
    final java.lang.Object value;
    final LinkageError error;
    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      // The entry is only ever stored into an empty slot, so an entry, once stored, is never
      // replaced.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the stored LinkageError on every call, so a slot that failed never yields a value.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * The bootstrap must return a CallSite whose target type equals args[2], the requested site
     * type. Errors propagate as is, and other throwables become a BootstrapMethodError that
     * carries them as its cause.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object attempt = bootstrap.invokeWithArguments(args);
        if (!(attempt instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) attempt).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return attempt;
      } catch (Error failure) {
        throw failure;
      } catch (java.lang.Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Rejects a bootstrap without a leading Lookup parameter or with fewer than two parameters.
     * Otherwise it converts the bootstrap's result to the class in args[2] through an identity
     * handle.
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error failure) {
        throw failure;
      } catch (java.lang.Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Chooses the LinkageError subclass by exception kind: IllegalAccessException gives
     * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and so on. The underlying
     * cause, or else the exception itself, becomes its cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }

      LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        failure = new IllegalAccessError(cause.getMessage());
      }

      if (cause instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(cause.getMessage());
      }

      if (cause instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(cause.getMessage());
      }

      failure.initCause(cause.getCause() == null ? cause : cause.getCause());
      return failure;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(java.lang.Throwable failure) throws T {
      // The erased cast lets any throwable leave without a throws clause.
      throw (T) failure;
    }

  }

}
