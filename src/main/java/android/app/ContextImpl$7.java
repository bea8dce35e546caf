/*
 * Supplies an AudioManager for a ContextImpl, with construction, initialization and createService
 * each sent through a lazily linked call site so that Robolectric's InvokeDynamicSupport chooses
 * what runs. Building an instance first asks the init site for the per-instance __robo_data__ and
 * then invokes the constructor site. createService goes through its site, whose default target is
 * the private method that builds the manager from the context. All resolved handles, sites and
 * linkage failures live in the nested Linkage slots, shared by every instance, and only the first
 * value stored in each slot is used.
 */
package android.app;

import android.media.AudioManager;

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
 * Error Prone's DoNotMock steers tests away from mocking this type, toward real instances or
 * Robolectric shadows.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ContextImpl$7
extends ContextImpl.ServiceFetcher implements ShadowedObject
{
    /**
     * This is the value the init call site returns for this instance, set once by $$robo$init and
     * read by $$robo$getData. It is transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    
    ContextImpl$7() {
        // The init step must come first, so that the constructor site's target runs with
        // __robo_data__ already filled in.
        $$robo$init();
        constructorSite(this);
    }
    
    private void __constructor__() {
$$robo$$android_app_ContextImpl_7$__constructor__();
    }
    
    private void $$robo$$android_app_ContextImpl_7$__constructor__() {
    }
    
    /**
     * Routes through call site slot 3 rather than constructing the manager here, so the
     * bootstrap's chosen target decides the returned object.
     */
    @Override
    public Object createService(final ContextImpl ctx) {
        return createServiceSite(this, ctx);
    }
    
    private final Object $$robo$$android_app_ContextImpl_7$createService(final ContextImpl ctx) {
        // Builds a new AudioManager from the given context on every call; no instance is cached
        // here.
        return new AudioManager(ctx);
    }
    
    /**
     * Asks the init site only while the field is still null, so calling it again keeps the first
     * value.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Links slot 0 once, with the name "__constructor__", the type (ContextImpl$7)void and a
     * handle to the private empty body, then invokes the current target with the new instance. A
     * LinkageError raised while linking is kept in the slot and rethrown on every later
     * construction.
     */
    private static void constructorSite(final ContextImpl$7 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            // pass rethrows the target's throwable as is, including checked exceptions.
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Resolves InvokeDynamicSupport.bootstrap on first use into slot 1. failure converts a
     * reflective exception into a LinkageError so that it can be stored and replayed.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * findStatic needs this exact signature, (Lookup, String, MethodType, MethodHandle,
     * int)CallSite, to locate the bootstrap.
     */
    private static MethodType bootstrapType() {
        final Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    /**
     * Takes the instance as its only parameter because the site is called from a static helper.
     */
    private static MethodType constructorType() {
        final Class[] parameters = new Class[1];
        parameters[0] = ContextImpl$7.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }
    
    /**
     * findSpecial binds the private empty body directly and adds the receiver, so ()void turns
     * into (ContextImpl$7)void, the type site() checks against.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContextImpl$7.class, "$$robo$$android_app_ContextImpl_7$__constructor__", emptyType(), ContextImpl$7.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType emptyType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    /**
     * Same pattern as constructorSite, but on slot 3 with site type (ContextImpl$7,
     * ContextImpl)Object.
     */
    private static Object createServiceSite(final ContextImpl$7 instance, final ContextImpl contextImpl) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The symbolic call type here, (ContextImpl$7, ContextImpl)Object, must equal the
            // target's type exactly, or invokeExact throws WrongMethodTypeException.
            return ((CallSite)linked.get()).getTarget().invokeExact(instance, contextImpl);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    private static MethodType createServiceSiteType() {
        final Class[] parameters = new Class[2];
        parameters[0] = ContextImpl$7.class;
        parameters[1] = ContextImpl.class;
        return MethodType.methodType(Object.class, parameters);
    }
    
    /**
     * Slot 4 caches the private createService body; with the receiver added its type is
     * (ContextImpl$7, ContextImpl)Object, equal to createServiceSiteType.
     */
    private static MethodHandle createServiceHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ContextImpl$7.class, "$$robo$$android_app_ContextImpl_7$createService", createServiceType(), ContextImpl$7.class), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType createServiceType() {
        return MethodType.methodType(Object.class, new Class[] { ContextImpl.class });
    }
    
    /**
     * Bootstraps through bootstrapInit with just a lookup, the name "initializing" and the type
     * (ContextImpl$7)Object; no target handle is supplied.
     */
    private static Object initSite(final ContextImpl$7 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return ((CallSite)linked.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Finds and caches bootstrapInit in slot 6, storing any reflective failure as a LinkageError.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Three parameters (Lookup, String, MethodType) returning CallSite; unlike bootstrapType there
     * is no target handle and no int.
     */
    private static MethodType initBootstrapType() {
        final Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { ContextImpl$7.class });
    }
    
    // Caches each resolved call site or method handle, or the linkage error raised while resolving it.
    private static final class Linkage
    {
        /**
         * Shared by all instances; each index is used by exactly one helper above, and null marks
         * a slot not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only an empty slot accepts a value, and the slot is reread afterwards, so concurrent
         * linkers end up with the same winning entry.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        /**
         * A failed link throws its stored error here on every use, so the lookup is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals arguments[2].
         * Anything thrown that is not an Error becomes a BootstrapMethodError, a LinkageError that
         * callers can cache.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Checks that the bootstrap has a Lookup first and at least two parameters, then casts its
         * result through an identity handle for the class given in arguments[2].
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError already wrapped by the exception is returned directly. Otherwise the
         * exception type picks the error, for example IllegalAccessException becomes
         * IllegalAccessError, and the cause is set to the wrapped cause, or to the exception
         * itself when there is none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error;
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            else if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            else if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            else {
                // Reflective failures of any other kind become IncompatibleClassChangeError.
                error = new IncompatibleClassChangeError(ex.getMessage());
            }
            Throwable cause;
            if (ex.getCause() != null) {
                cause = ex.getCause();
            }
            else {
                cause = ex;
            }
            error.initCause(cause);
            return error;
        }
        
        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Seven slots, indexed 0 through 6, one per helper that links a site or handle.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
