/*
 * Supplies a BatteryManager, built with no arguments, for a ContextImpl; the context passed to
 * createService is not read. Construction, initialization and createService each go through a
 * CallSite returned by an InvokeDynamicSupport bootstrap method. For the constructor and
 * createService, the private method bodies are passed to the bootstrap as MethodHandles. Each call
 * site and handle is linked once and cached in the static Linkage cells, and a linking error is
 * cached and thrown again on every later attempt.
 */
package android.app;

import android.os.BatteryManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$16 extends ContextImpl.ServiceFetcher implements ShadowedObject {
   /**
    * Set from the initializing call site's result and transient, so Java serialization leaves it
    * out. While it is null, each $$robo$init call asks the initializing site again.
    */
   public transient Object __robo_data__;

   /**
    * Looked up by name and by ()void type in constructorHandle. Changing either breaks the lookup,
    * and the resulting NoSuchMethodError stays cached in cell 2.
    */
   private void $$robo$$android_app_ContextImpl_16$__constructor__() {
   }

   /**
    * Returns a fresh BatteryManager on each call and ignores ctx. Its (ContextImpl)Object
    * signature must match createServiceType.
    */
   private final Object $$robo$$android_app_ContextImpl_16$createService(final ContextImpl ctx) {
      return new BatteryManager();
   }

   private void __constructor__() {
      this.$$robo$$android_app_ContextImpl_16$__constructor__();
   }

   /**
    * __robo_data__ is filled before the constructor call site runs, because $$robo$init comes
    * first; the implicit super() runs before both.
    */
   ContextImpl$16() {
      this.$$robo$init();
      this.callConstructor(this);
   }

   /**
    * What runs is whatever the createService call site's target does. Its result comes back
    * unchanged, and its throwables reach the caller unchecked through Linkage.pass.
    */
   @Override
   public Object createService(final ContextImpl impl) {
      return this.callCreateService(this, impl);
   }

   /**
    * Does nothing once a non-null value is stored.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = this.callInitializing(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * On first use, cell 0 is linked by passing the bootstrap this class's lookup,
    * "__constructor__", (ContextImpl$16)void, the constructor handle and 0. A LinkageError from
    * that step is cached, so every later construction fails with the same error.
    */
   private static void callConstructor(final ContextImpl$16 receiver) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // Uses the statement form of invokeExact so the call shape is (ContextImpl$16)void, exactly
      // the site type. A mismatch would throw WrongMethodTypeException.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The bootstrap handle in cell 1 is shared by the constructor and createService sites. A failed
    * lookup is mapped by Linkage.failure and cached, so both sites report the same error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Has to equal bootstrap's signature, (Lookup, String, MethodType, MethodHandle, int)CallSite.
    * Otherwise findStatic fails and the failure becomes a NoSuchMethodError.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, MethodHandle.class, Integer.TYPE};
      return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{ContextImpl$16.class};
      return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial binds the private method exactly, without virtual dispatch. The lookup made
    * inside this class has the private access this needs.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2,
               MethodHandles.lookup()
                  .findSpecial(ContextImpl$16.class, "$$robo$$android_app_ContextImpl_16$__constructor__", noArgsType(), ContextImpl$16.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgsType() {
      Class[] parameters = new Class[0];
      return java.lang.invoke.MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cells 3 and 4 follow the callConstructor pattern. The site type puts the receiver in front of
    * createServiceType's ContextImpl parameter, giving (ContextImpl$16, ContextImpl)Object, and
    * Linkage.site checks the target against that type.
    */
   private static Object callCreateService(final ContextImpl$16 receiver, final ContextImpl impl) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               3,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(receiver, impl);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType createServiceSiteType() {
      Class[] parameters = new Class[]{ContextImpl$16.class, ContextImpl.class};
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle createServiceHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4,
               MethodHandles.lookup()
                  .findSpecial(
                     ContextImpl$16.class, "$$robo$$android_app_ContextImpl_16$createService", createServiceType(), ContextImpl$16.class
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType createServiceType() {
      Class[] parameters = new Class[]{ContextImpl.class};
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 5 uses bootstrapInit with three arguments only: the lookup, "initializing" and
    * (ContextImpl$16)Object; no target handle is passed.
    */
   private static Object callInitializing(final ContextImpl$16 receiver) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
      return java.lang.invoke.MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initializingType() {
      Class[] parameters = new Class[]{ContextImpl$16.class};
      return java.lang.invoke.MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell each; the first stored result wins.
   private static final class Linkage {
      /**
       * Seven cells, one each for the constructor site, bootstrap handle, constructor handle,
       * createService site, createService handle, initializing site and bootstrapInit handle, in
       * that index order. The array is static, so all instances share it.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first Linkage stored in a cell survives. A thread that loses a race returns the
       * winner's Linkage, and a cached error is never overwritten by a later success.
       */
      static Linkage keep(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error, the same instance each time, when one is present.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap returned a CallSite and that its target type equals args[2], the
       * MethodType in the third position. Errors are rethrown as is, while any other throwable,
       * such as the ClassCastException or WrongMethodTypeException thrown here, becomes the cause
       * of a BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(final MethodHandle bootstrap, final Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to the matching LinkageError. NoSuchMethodException becomes
       * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException
       * becomes IllegalAccessError, and anything else becomes IncompatibleClassChangeError. A
       * cause that is already a LinkageError is returned directly.
       */
      static LinkageError failure(final ReflectiveOperationException reason) {
         LinkageError error;
         if (reason.getCause() instanceof LinkageError) {
            error = (LinkageError)reason.getCause();
         } else {
            error = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
               error = new IllegalAccessError(reason.getMessage());
            }

            if (reason instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(reason.getMessage());
            }

            if (reason instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(reason.getMessage());
            }

            // Uses the exception's own cause when present; otherwise the exception itself becomes
            // the cause.
            error.initCause(reason.getCause() == null ? reason : reason.getCause());
         }

         return error;
      }

      // Rethrows any throwable without declaring it as checked.
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
