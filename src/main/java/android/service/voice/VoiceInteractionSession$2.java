/*
 * Receives four session callbacks (task started, task finished, close system dialogs and destroy)
 * and turns each into a message posted to the owning session's mHandlerCaller. No public method
 * posts directly; each one, like the constructor, hands its arguments to a static link method.
 * That method resolves a CallSite through InvokeDynamicSupport.bootstrap, passing a handle to the
 * matching private $$robo$$ method, and then calls the site's target with invokeExact. Resolved
 * sites, handles and linking errors are cached per slot in the shared Linkage.cells array, and
 * only the first stored result for a slot is kept and reused. The __robo_data__ field is filled
 * once through a separate initializing call site and exposed by $$robo$getData.
 */
package android.service.voice;

import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSession$2 extends IVoiceInteractionSession.Stub implements ShadowedObject {
  /**
   * Owning session whose mHandlerCaller receives every posted message.
   */
  VoiceInteractionSession session;

  /**
   * Assigns session first, then runs $$robo$init, so __robo_data__ is already set by the time the
   * constructor call site is invoked.
   */
  VoiceInteractionSession$2(VoiceInteractionSession session) {
    this.session = session;
    $$robo$init();
    linkConstructor(this, session);
  }

  private void __constructor__(VoiceInteractionSession session) {
    $$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__(session);
  }

  private void $$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__(VoiceInteractionSession session) {
  }

  @Override
  public void taskStarted(Intent intent, int taskId) {
    // Routed through call-site slot 3 rather than posting directly; intent and taskId are passed
    // through unchanged.
    linkTaskStarted(this, intent, taskId);
  }

  private final void $$robo$$android_service_voice_VoiceInteractionSession_2$taskStarted(Intent intent,int taskId){
    // The task started message carries taskId as the int argument and the intent as the object;
    // the task finished one carries the same, and the close and destroy messages carry none.
    session.mHandlerCaller.sendMessage(
        session.mHandlerCaller.obtainMessageIO(VoiceInteractionSession.MSG_TASK_STARTED, taskId, intent));
  }

  @Override
  public void taskFinished(Intent intent, int taskId) {
    linkTaskFinished(this, intent, taskId);
  }

  private final void $$robo$$android_service_voice_VoiceInteractionSession_2$taskFinished(Intent intent,int taskId){
    session.mHandlerCaller.sendMessage(
        session.mHandlerCaller.obtainMessageIO(VoiceInteractionSession.MSG_TASK_FINISHED, taskId, intent));
  }

  @Override
  public void closeSystemDialogs() {
    linkCloseSystemDialogs(this);
  }

  /**
   * Posts a bare MSG_CLOSE_SYSTEM_DIALOGS message with no arguments, as the destroy body does with
   * MSG_DESTROY.
   */
  private final void $$robo$$android_service_voice_VoiceInteractionSession_2$closeSystemDialogs(){
    session.mHandlerCaller.sendMessage(
        session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_CLOSE_SYSTEM_DIALOGS));
  }

  @Override
  public void destroy() {
    linkDestroy(this);
  }

  private final void $$robo$$android_service_voice_VoiceInteractionSession_2$destroy(){
    session.mHandlerCaller.sendMessage(session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_DESTROY));
  }

  /**
   * On first use, builds slot 0 as a call site named __constructor__ of type
   * (VoiceInteractionSession$2, VoiceInteractionSession)void, handing bootstrap the handle from
   * slot 2 and a trailing 0. A LinkageError raised while linking is stored in the slot, so every
   * later construction rethrows that same error instead of retrying.
   */
  private static void linkConstructor(VoiceInteractionSession$2 receiver, VoiceInteractionSession session) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0,
            site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        site = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, session);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw, checked or not, without wrapping it.
      throw pass(t);
    }
  }

  /**
   * Same pattern as linkConstructor, using slot 3 for the site and slot 4 for the handle; the site
   * type (VoiceInteractionSession$2, Intent, int)void mirrors this method's parameters.
   */
  private static void linkTaskStarted(VoiceInteractionSession$2 receiver, Intent intent, int taskId) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3,
            site(bootstrapHandle(), MethodHandles.lookup(), "taskStarted", callbackIntentTaskType(), taskStartedHandle(), 0),
            null);
      } catch (LinkageError e) {
        site = Linkage.keep(3, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, intent, taskId);
    } catch (Throwable t) {
      throw pass(t);
    }
  }

  /**
   * Uses slots 5 and 6 and shares its site type with taskStarted, since both carry an Intent and
   * an int.
   */
  private static void linkTaskFinished(VoiceInteractionSession$2 receiver, Intent intent, int taskId) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5,
            site(bootstrapHandle(), MethodHandles.lookup(), "taskFinished", callbackIntentTaskType(), taskFinishedHandle(), 0),
            null);
      } catch (LinkageError e) {
        site = Linkage.keep(5, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, intent, taskId);
    } catch (Throwable t) {
      throw pass(t);
    }
  }

  /**
   * Uses slots 7 and 8; the site takes only the receiver.
   */
  private static void linkCloseSystemDialogs(VoiceInteractionSession$2 receiver) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Linkage.keep(7,
            site(bootstrapHandle(), MethodHandles.lookup(), "closeSystemDialogs", callbackType(), closeSystemDialogsHandle(), 0),
            null);
      } catch (LinkageError e) {
        site = Linkage.keep(7, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw pass(t);
    }
  }

  /**
   * Uses slots 9 and 10, with the same receiver-only type as closeSystemDialogs.
   */
  private static void linkDestroy(VoiceInteractionSession$2 receiver) {
    Linkage site = Linkage.cells.get(9);
    if (site == null) {
      try {
        site = Linkage.keep(9,
            site(bootstrapHandle(), MethodHandles.lookup(), "destroy", callbackType(), destroyHandle(), 0),
            null);
      } catch (LinkageError e) {
        site = Linkage.keep(9, null, e);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw pass(t);
    }
  }

  /**
   * Uses slot 11, built through bootstrapInit (slot 12) with only lookup, name and type, with no
   * target handle or flag; the site returns the Object stored in __robo_data__.
   */
  private static Object linkInitializing(VoiceInteractionSession$2 receiver) {
    Linkage site = Linkage.cells.get(11);
    if (site == null) {
      try {
        site = Linkage.keep(11, site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        site = Linkage.keep(11, null, e);
      }
    }
    try {
      return ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw pass(t);
    }
  }

  /**
   * Shared by all five link methods that pass a target handle. Reflective failures are converted
   * by failure, so the slot always ends up holding either a handle or a LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap",
            bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(1, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and
   * prepends the receiver: (VoiceInteractionSession)void becomes (VoiceInteractionSession$2,
   * VoiceInteractionSession)void, which equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__",
            constructorTargetType(), VoiceInteractionSession$2.class), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(2, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * With the prepended receiver, (Intent, int)void becomes (VoiceInteractionSession$2, Intent,
   * int)void, matching callbackIntentTaskType.
   */
  private static MethodHandle taskStartedHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$taskStarted",
            intentTaskType(), VoiceInteractionSession$2.class), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(4, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Cached in slot 6, separate from the taskStarted handle in slot 4 even though both share
   * intentTaskType.
   */
  private static MethodHandle taskFinishedHandle() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site = Linkage.keep(6, MethodHandles.lookup().findSpecial(
            VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$taskFinished",
            intentTaskType(), VoiceInteractionSession$2.class), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(6, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodHandle closeSystemDialogsHandle() {
    Linkage site = Linkage.cells.get(8);
    if (site == null) {
      try {
        site = Linkage.keep(8, MethodHandles.lookup().findSpecial(
            VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$closeSystemDialogs",
            noArgType(), VoiceInteractionSession$2.class), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(8, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  private static MethodHandle destroyHandle() {
    Linkage site = Linkage.cells.get(10);
    if (site == null) {
      try {
        site = Linkage.keep(10, MethodHandles.lookup().findSpecial(
            VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$destroy",
            noArgType(), VoiceInteractionSession$2.class), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(10, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Cached in slot 12 and used only by linkInitializing.
   */
  private static MethodHandle initHandle() {
    Linkage site = Linkage.cells.get(12);
    if (site == null) {
      try {
        site = Linkage.keep(12, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        site = Linkage.keep(12, null, failure(e));
      } catch (LinkageError e) {
        site = Linkage.keep(12, null, e);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * The parameters line up with what site passes after the bootstrap handle: lookup, name,
   * call-site type, target handle and the int flag 0.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  /**
   * Takes only lookup, name and type, matching the three arguments linkInitializing supplies.
   */
  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  /**
   * Expected type of the constructor site; site compares the returned target's type against it.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        VoiceInteractionSession$2.class,
        VoiceInteractionSession.class);
  }

  private static MethodType constructorTargetType() {
    return MethodType.methodType(void.class, VoiceInteractionSession.class);
  }

  private static MethodType callbackIntentTaskType() {
    return MethodType.methodType(void.class, VoiceInteractionSession$2.class, Intent.class, int.class);
  }

  private static MethodType intentTaskType() {
    return MethodType.methodType(void.class, Intent.class, int.class);
  }

  private static MethodType callbackType() {
    return MethodType.methodType(void.class, VoiceInteractionSession$2.class);
  }

  private static MethodType noArgType() {
    return MethodType.methodType(void.class);
  }

  /**
   * The receiver goes in and an Object comes out; the Object return is what lets linkInitializing
   * return the invokeExact result directly.
   */
  private static MethodType initType() {
    return MethodType.methodType(Object.class, VoiceInteractionSession$2.class);
  }

  // Holds a linked call site or handle, or the error raised while linking it; the first stored entry wins.
  private static final class Linkage {
    /**
     * Thirteen slots. Slot 0 holds the constructor site and slot 1 the bootstrap handle. Slots 2
     * to 10 alternate handle and site (2 constructor handle, 3/4 taskStarted, 5/6 taskFinished,
     * 7/8 closeSystemDialogs, 9/10 destroy). Slot 11 holds the init site and slot 12 its
     * bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * When two threads race, compareAndSet keeps only the first entry; the loser discards its own
     * and returns the winner's, so every caller sees one result per slot.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is rethrown as the same instance on every call, never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  }

  /**
   * args[2] is the expected MethodType, because args starts with lookup and name.
   */
  private static Object site(final MethodHandle bootstrap, final Object... args) {
    try {
      final Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof CallSite)) {
        throw new ClassCastException();
      }
      // Rejects a site whose target type differs from the requested one, so the later invokeExact
      // calls cannot fail on type mismatch.
      if (!((CallSite) site).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return site;
    } catch (final Error e) {
      throw e;
    } catch (final Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  private static Object constant(final MethodHandle bootstrap, final Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (final Error e) {
      throw e;
    } catch (final Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * T is inferred as RuntimeException at each call site, so a checked Throwable escapes without a
   * throws clause; the declared return type lets callers write throw pass(t) to end the block.
   */
  private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
    throw (T) t;
  }

  /**
   * A LinkageError cause is returned as is. Otherwise the default IncompatibleClassChangeError is
   * replaced by a closer match, for example a NoSuchMethodException becomes a NoSuchMethodError
   * carrying the same message.
   */
  private static LinkageError failure(final ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {
      return (LinkageError) e.getCause();
    }
    LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
      failure = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
      failure = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
      failure = new NoSuchFieldError(e.getMessage());
    }
    // Chains the reflective exception itself when it has no cause, so the original failure stays
    // visible in the trace.
    failure.initCause(e.getCause() == null ? e : e.getCause());
    return failure;
  }
  /**
   * transient keeps this data out of Java serialization; it is filled lazily by $$robo$init.
   */
  public transient Object __robo_data__;

  /**
   * Runs only the data initialization; no constructor call site is invoked on this path.
   */
  public VoiceInteractionSession$2() {
    {
      $$robo$init();
    }
  }

  protected void $$robo$init() {
    // The null check makes repeat calls a no-op, so the initializing site runs at most once per
    // instance.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  /**
   * Implements ShadowedObject by returning the stored data, which is null only if $$robo$init has
   * not run.
   */
  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
}
