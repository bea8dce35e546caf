/*
 * A Runnable that, when run, posts PhoneWindowManager.MSG_WINDOW_MANAGER_DRAWN_COMPLETE as an
 * empty message to its owner's mHandler. Construction, run and per-instance setup each go through
 * a CallSite built by a bootstrap method in Robolectric's InvokeDynamicSupport, so whatever target
 * that bootstrap returns runs instead of calling the private bodies directly. Every call site,
 * bootstrap handle and body handle is resolved the first time it is needed and kept in a slot of
 * the static Linkage.cells array. A linkage failure is kept in its slot too and rethrown on each
 * later use.
 */
package com.android.internal.policy.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindowManager$1 implements Runnable, ShadowedObject {

  /**
   * The enclosing PhoneWindowManager whose handler receives the message. Only the one-argument
   * constructor assigns it, and the private run body dereferences it, so it must be set before
   * that body runs.
   */
  PhoneWindowManager owner;

  private void __constructor__(PhoneWindowManager owner) {
    $$robo$$com_android_internal_policy_impl_PhoneWindowManager_1$__constructor__(owner);
  }

  @Override
  public void run() {
    // Calls through invokeRun so the target installed by the bootstrap runs, not the private
    // body directly.
    invokeRun(this);
  }

  /**
   * Per-instance value returned by the "initializing" call site. It stays null until $$robo$init
   * fills it, and transient keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * The null check means a second call keeps the existing value. If the site itself returns null,
   * the next call asks the site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void invokeConstructor(PhoneWindowManager$1 target, PhoneWindowManager owner) {
    // Slot 0 holds the constructor call site. Two threads can both see null and both bootstrap,
    // but keep stores only the first result and returns the stored entry, so both use the same
    // site.
    Linkage resolved = Linkage.cells.get(0);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError failure) {
        // Storing the error means later constructions rethrow this same LinkageError from get
        // instead of bootstrapping again.
        resolved = Linkage.keep(0, null, failure);
      }
    }

    try {
      ((CallSite) resolved.get()).getTarget().invokeExact(target, owner);
    } catch (Throwable failure) {
      // pass rethrows whatever the target threw, checked exceptions included, without wrapping.
      throw Linkage.pass(failure);
    }
  }

  /**
   * The site type puts the receiver first, as (PhoneWindowManager$1, PhoneWindowManager)void.
   * constructorType omits the receiver because findSpecial adds it, so both describe the same
   * handle.
   */
  private static MethodType constructorSiteType() {
    return MethodType.methodType(Void.TYPE, PhoneWindowManager$1.class, PhoneWindowManager.class);
  }

  /**
   * Slot 1 is shared: the constructor and run sites both bootstrap through this one handle.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage resolved = Linkage.cells.get(1);
    if (resolved == null) {
      try {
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
    // The five parameters match the arguments that invokeConstructor and invokeRun pass to
    // Linkage.site, in order: lookup, name, site type, body handle and the int 0.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage resolved = Linkage.cells.get(2);
    if (resolved == null) {
      try {
        // Passing this class as the special caller yields a non-virtual handle to the private
        // method. The bootstrap receives it as the body handle.
        resolved = Linkage.keep(2, MethodHandles.lookup().findSpecial(PhoneWindowManager$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_1$__constructor__", constructorType(), PhoneWindowManager$1.class), null);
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
   * Empty body: the Java constructor has already set owner before the constructor site can reach
   * this.
   */
  private void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_1$__constructor__(PhoneWindowManager owner) {}

  private final void $$robo$$com_android_internal_policy_impl_PhoneWindowManager_1$run() {
    owner.mHandler.sendEmptyMessage(PhoneWindowManager.MSG_WINDOW_MANAGER_DRAWN_COMPLETE);
  }

  private static void invokeRun(PhoneWindowManager$1 target) {
    Linkage resolved = Linkage.cells.get(3);
    if (resolved == null) {
      try {
        // Slot 3 holds the "run" site, built from runHandle and reused on every later run.
        resolved = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
      } catch (LinkageError failure) {
        resolved = Linkage.keep(3, null, failure);
      }
    }

    try {
      ((CallSite) resolved.get()).getTarget().invokeExact(target);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType runSiteType() {
    return MethodType.methodType(Void.TYPE, PhoneWindowManager$1.class);
  }

  private static java.lang.invoke.MethodHandle runHandle() {
    Linkage resolved = Linkage.cells.get(4);
    if (resolved == null) {
      try {
        resolved = Linkage.keep(4, MethodHandles.lookup().findSpecial(PhoneWindowManager$1.class, "$$robo$$com_android_internal_policy_impl_PhoneWindowManager_1$run", runType(), PhoneWindowManager$1.class), null);
      } catch (ReflectiveOperationException failure) {
        resolved = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        resolved = Linkage.keep(4, null, failure);
      }
    }

    return (java.lang.invoke.MethodHandle) resolved.get();
  }

  private static MethodType runType() {
    return MethodType.methodType(Void.TYPE);
  }

  private static java.lang.Object invokeInit(PhoneWindowManager$1 target) {
    Linkage resolved = Linkage.cells.get(5);
    if (resolved == null) {
      try {
        // This site passes only lookup, name and type, with no body handle, so it uses
        // bootstrapInit rather than bootstrap.
        resolved = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError failure) {
        resolved = Linkage.keep(5, null, failure);
      }
    }

    try {
      // The Object return in this expression matches initSiteType exactly, as invokeExact
      // requires.
      return ((CallSite) resolved.get()).getTarget().invokeExact(target);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, PhoneWindowManager$1.class);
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
   * owner and __robo_data__ are both set before invokeConstructor runs, so the constructor site
   * already sees them.
   */
  PhoneWindowManager$1(PhoneWindowManager owner) {
    this.owner = owner;
    $$robo$init();
    invokeConstructor(this, owner);
  }

  /**
   * This constructor fills __robo_data__ but skips the constructor site and leaves owner null.
   */
  public PhoneWindowManager$1() {
    $$robo$init();
  }

  // Caches each resolved call site or handle, or the linkage error, once per slot.
  private final static class Linkage {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 run site, 4 run
     * handle, 5 init site, 6 init bootstrap.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
    final java.lang.Object value;
    final LinkageError error;
    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only replaces null, so the first entry stored wins. The entry returned may
     * therefore differ from the value and error just passed in.
     */
    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown on every call, so a failed slot never yields a value.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * args[2] is the requested MethodType. For the run site, the target must have type
     * (PhoneWindowManager$1)void or WrongMethodTypeException is raised. Errors pass through
     * unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
     * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
     * parameters. Its result is passed through an identity handle of the class in args[2], which
     * converts it to that type.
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
     * Maps a reflective exception to the matching LinkageError. For example, NoSuchMethodException
     * becomes NoSuchMethodError with the same message, and unlisted kinds become
     * IncompatibleClassChangeError. A LinkageError cause is returned as is.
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
      // The cast to T is erased, so the original throwable is thrown. The RuntimeException return
      // type lets callers write throw Linkage.pass(...).
      throw (T) failure;
    }

  }

}
