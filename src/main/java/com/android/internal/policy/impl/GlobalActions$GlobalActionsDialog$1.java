/*
 * A Runnable whose run dismisses a GlobalActionsDialog, with its constructor body and run body
 * reached through method-handle call sites that Robolectric's InvokeDynamicSupport bootstrap
 * methods build, not through direct calls. Construction stores the dialog, fills per-instance data
 * from the "initializing" site, then calls the constructor site; run() calls the "run" site, whose
 * candidate target is the private method that calls dialog.dismiss(). Each site and handle is
 * resolved on first use and cached in one of seven static Linkage.cells slots that all instances
 * share. A failed resolution is cached as an error and rethrown on every later use of that slot.
 */
package com.android.internal.policy.impl;

import org.robolectric.internal.bytecode.ShadowedObject;

public class GlobalActions$GlobalActionsDialog$1 implements Runnable, ShadowedObject {

  /**
   * Set before $$robo$init and the constructor site run, so both already see the dialog.
   */
  GlobalActions.GlobalActionsDialog dialog;

  /**
   * Order matters: field first, then instance data (slot 5), then the constructor call site (slot
   * 0) with the same dialog argument.
   */
  GlobalActions$GlobalActionsDialog$1(GlobalActions.GlobalActionsDialog dialog) {
    this.dialog = dialog;
    $$robo$init();
    invokeConstructor(this, dialog);
  }

  /**
   * Goes through the call site cached in slot 3, so the target that site holds runs, not the
   * dismiss call below directly.
   */
  public void run() {
    invokeRun(this);
  }

  /**
   * Target of constructorHandle (slot 2); its body is empty, so a site bound to it adds no work
   * beyond the field assignment.
   */
  private void $$robo$$com_android_internal_policy_impl_GlobalActions_GlobalActionsDialog_1$__constructor__(GlobalActions.GlobalActionsDialog dialog) {}

  /**
   * Target of runHandle (slot 4); when the instance came from the no-arg constructor, dialog is
   * still null here.
   */
  private final void $$robo$$com_android_internal_policy_impl_GlobalActions_GlobalActionsDialog_1$run() {
    dialog.dismiss();
  }
  
      /**
       * Filled once by $$robo$init; transient keeps it out of Java serialization.
       */
      public transient Object __robo_data__;

      /**
       * Only fills instance data; dialog stays null.
       */
      public GlobalActions$GlobalActionsDialog$1() { $$robo$init(); }

      /**
       * The null check lets both constructors call this without fetching the data twice.
       */
      protected void $$robo$init() {
          if (__robo_data__ == null) {
              __robo_data__ = invokeInit(this);
          }
      }

      public Object $$robo$getData() {
          return __robo_data__;
      }
      private void __constructor__(GlobalActions.GlobalActionsDialog dialog) {
          $$robo$$com_android_internal_policy_impl_GlobalActions_GlobalActionsDialog_1$__constructor__(dialog);
      }

      /**
       * Slot 0: on first use builds a site from bootstrapHandle with name "__constructor__",
       * constructorType, constructorHandle and flag 0; a LinkageError from any of these, including
       * one rethrown by a cached failed handle, is stored so later calls fail the same way.
       */
      private static void invokeConstructor(GlobalActions$GlobalActionsDialog$1 that, GlobalActions.GlobalActionsDialog dialog) {
          { 
            Linkage
            linkage = Linkage.cells.get(0);
            if (linkage == null) {
            try {
            linkage =
            Linkage.keep(0, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "__constructor__",
            constructorType(),
            constructorHandle(),
            0), null);
            } catch (LinkageError e) {
              linkage = Linkage.keep(0, null, e);
            }
            }
            // invokeExact needs the exact type (receiver, dialog)void; site() has already checked
            // that the target has this type.
            try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
            that, dialog);
            } catch (java.lang.Throwable t) {
              // pass never returns and rethrows checked exceptions unwrapped; the throw keyword
              // only satisfies Java's flow rules.
              throw Linkage.pass(t);
            }
            } }
      /**
       * Slot 1, shared by invokeConstructor and invokeRun; reflective lookup failures are turned
       * into LinkageErrors by failure().
       */
      private static java.lang.invoke.MethodHandle bootstrapHandle() {
      Linkage linkage =
          Linkage.cells.get(1);
      if (linkage == null) {
      try {
      linkage =
          Linkage.keep(1,
              java.lang.invoke.MethodHandles.lookup().findStatic(
          org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
              bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
      }
      /**
       * Matches the five bootstrap arguments passed through site(): lookup, name, type, target
       * handle and an int.
       */
      private static java.lang.invoke.MethodType bootstrapType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
          new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class, java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class });
      }
      /**
       * Includes the receiver as the first parameter, because a findSpecial handle's type has the
       * receiver prepended.
       */
      private static java.lang.invoke.MethodType constructorType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,
          new java.lang.Class[] {
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class,
          com.android.internal.policy.impl.GlobalActions.GlobalActionsDialog.class });
      }
      /**
       * findSpecial with this class as caller binds the private method without virtual dispatch;
       * its type becomes (this class, dialog)void, equal to constructorType.
       */
      private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linkage =
          Linkage.cells.get(2);
      if (linkage == null) {
      try {
      linkage =
          Linkage.keep(2,
          java.lang.invoke.MethodHandles.lookup().findSpecial(
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class,
              "$$robo$$com_android_internal_policy_impl_GlobalActions_GlobalActionsDialog_1$__constructor__",
          constructorTargetType(),
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
      }
      return (java.lang.invoke.MethodHandle) linkage.get(); }
      /**
       * No receiver here; findSpecial adds it.
       */
      private static java.lang.invoke.MethodType constructorTargetType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,
          new java.lang.Class[] {
          com.android.internal.policy.impl.GlobalActions.GlobalActionsDialog.class });
      }
      /**
       * Slot 3, same pattern as invokeConstructor, built from runType and runHandle.
       */
      private static void invokeRun(GlobalActions$GlobalActionsDialog$1 that) {
          { 
            Linkage
            linkage = Linkage.cells.get(3);
            if (linkage == null) {
            try {
            linkage =
            Linkage.keep(3, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "run",
            runType(),
            runHandle(),
            0), null);
            } catch (LinkageError e) {
              linkage = Linkage.keep(3, null, e);
            }
            }
            try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
            that);
            } catch (java.lang.Throwable t) {
              throw Linkage.pass(t);
            }
            } }
      private static java.lang.invoke.MethodType runType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,
          new java.lang.Class[] {
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class });
      }
      /**
       * Slot 4; the resolved handle has type (this class)void, matching runType.
       */
      private static java.lang.invoke.MethodHandle runHandle() {
      Linkage linkage =
          Linkage.cells.get(4);
      if (linkage == null) {
      try {
      linkage =
          Linkage.keep(4,
          java.lang.invoke.MethodHandles.lookup().findSpecial(
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class,
              "$$robo$$com_android_internal_policy_impl_GlobalActions_GlobalActionsDialog_1$run",
          noArgVoidType(),
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
      }
      return (java.lang.invoke.MethodHandle) linkage.get(); }
      /**
       * Receiver-free type of the run body; findSpecial prepends the receiver.
       */
      private static java.lang.invoke.MethodType noArgVoidType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE,
          new java.lang.Class[] {  });
      }
      /**
       * Slot 5 uses the init bootstrap with only lookup, name and type, and returns the
       * per-instance data object.
       */
      private static Object invokeInit(GlobalActions$GlobalActionsDialog$1 that) {
          { 
            Linkage
            linkage = Linkage.cells.get(5);
            if (linkage == null) {
            try {
            linkage =
            Linkage.keep(5, Linkage.site(initBootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "initializing",
            initType()), null);
            } catch (LinkageError e) {
              linkage = Linkage.keep(5, null, e);
            }
            }
            try {
            // The Object result must match initType exactly for invokeExact to succeed.
            return((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
            that);
            } catch (java.lang.Throwable t) {
              throw Linkage.pass(t);
            }
            } }
      /**
       * Slot 6, resolving InvokeDynamicSupport.bootstrapInit with the three-argument type below.
       */
      private static java.lang.invoke.MethodHandle initBootstrapHandle() {
      Linkage linkage =
          Linkage.cells.get(6);
      if (linkage == null) {
      try {
      linkage =
          Linkage.keep(6,
              java.lang.invoke.MethodHandles.lookup().findStatic(
          org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
              initBootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
      }
      return (java.lang.invoke.MethodHandle) linkage.get();
      }
      private static java.lang.invoke.MethodType initBootstrapType() {
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
          new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class });
      }
      private static java.lang.invoke.MethodType initType() {
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
          new java.lang.Class[] {
          com.android.internal.policy.impl.GlobalActions$GlobalActionsDialog$1.class });
      }
      // Per-slot cache of linked call sites and handles, remembering a linkage failure once it happens.
      private static final class Linkage {
          /**
           * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
           * handle, 5 init site, 6 init bootstrap handle.
           */
          static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
              new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
          final Object value;
          final LinkageError error;

          Linkage(Object value, LinkageError error) {
              this.value   = value;
              this.error   = error;
          }

          /**
           * compareAndSet from null means the first stored entry wins; if thread A stores a site
           * and thread B then stores an error, B still gets A's site back.
           */
          static Linkage keep(int idx, Object value, LinkageError error) {
              cells.compareAndSet(idx,
                                  null,
                                  new Linkage(value, error));
              return cells.get(idx);
          }

          /**
           * A cached error is thrown again on each call, so a failed slot is never retried.
           */
          Object get() {
              if (error != null) throw error;
              return value;
          }

          /**
           * args[0] is the Lookup, args[1] the name and args[2] the expected MethodType; the
           * result must be a CallSite whose target type equals that MethodType.
           */
          static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
              try {
                  Object callSite = bsm.invokeWithArguments(args);
                  if (!(callSite instanceof java.lang.invoke.CallSite)) {
                      throw new ClassCastException();
                  }
                  if (!(((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2]))) {
                      throw new java.lang.invoke.WrongMethodTypeException();
                  }
                  return callSite;
              } catch (Error e) {
                throw e;
              } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
              }
          }

          /**
           * Requires a bootstrap taking a Lookup first and at least two parameters, then passes
           * its result through an identity handle for the class in args[2], which casts it to that
           * class.
           */
          static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
              try {
                  if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                      throw new java.lang.BootstrapMethodError();
                  }
                  return java.lang.invoke.MethodHandles.identity((Class) args[2])
                      .invoke(bsm.invokeWithArguments(args));
              } catch (Error e) {
                  throw e;
              } catch (Throwable t) {
                  throw new java.lang.BootstrapMethodError(t);
              }
          }

          /**
           * A LinkageError cause is returned as is; otherwise the exception type picks the error,
           * e.g. a cause-less NoSuchMethodException becomes a NoSuchMethodError with the same
           * message, whose cause is the exception itself.
           */
          static LinkageError failure(java.lang.ReflectiveOperationException e) {
              if (e.getCause() instanceof LinkageError) {
                  return (LinkageError) e.getCause();
              }
              LinkageError t = new java.lang.IncompatibleClassChangeError(e.getMessage());
              if (e instanceof IllegalAccessException)
                  t = new java.lang.IllegalAccessError(e.getMessage());
              if (e instanceof NoSuchMethodException)
                  t = new java.lang.NoSuchMethodError(e.getMessage());
              if (e instanceof NoSuchFieldException)
                  t = new java.lang.NoSuchFieldError(e.getMessage());
              t.initCause(e.getCause() == null? e : e.getCause());
              return t;
          }

          /**
           * The unchecked cast to T lets any Throwable escape without wrapping; the
           * RuntimeException return type only lets callers write throw before the call.
           */
          static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
              throw (T) t;
          }
      }
  }
