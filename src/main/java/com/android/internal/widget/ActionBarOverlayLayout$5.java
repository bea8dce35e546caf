/*
 * Exposes ActionBarOverlayLayout's action-bar hide offset through IntProperty: setValue writes it
 * with setActionBarHideOffset, and get reads getActionBarHideOffset back as an Integer. As in
 * AccessibleDateAnimator, the constructor, setValue and get only call static helpers. Each helper
 * links a CallSite through InvokeDynamicSupport.bootstrap with a handle to the private $$robo$$
 * body, then invokes its target. Sites, handles and failures live in this class's own nine-slot
 * Linkage.cells.
 */
package com.android.internal.widget;

import android.util.IntProperty;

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
 * Error Prone's DoNotMock marks the type as not to be mocked in tests; the message suggests real
 * instances or shadows instead.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ActionBarOverlayLayout$5 extends IntProperty<ActionBarOverlayLayout> implements ShadowedObject {
    /**
     * Per-instance result of the initializing call site. $$robo$init sets it once and
     * $$robo$getData returns it; transient keeps it out of serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty, since the package-private constructor has already passed the name to IntProperty.
     */
    private void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__(String name) {}

    /**
     * Real setter, reached through cells 3 and 4. The int goes straight to the layout without a
     * range check, and a null layout fails with NullPointerException.
     */
    private final void $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$setValue(ActionBarOverlayLayout object,int value) {
        object.setActionBarHideOffset(value);
    }

    /**
     * Real getter, reached through cells 5 and 6. The layout's value is boxed to fit Property's
     * object-typed get.
     */
    private final Integer $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$get(ActionBarOverlayLayout object) {
        return object.getActionBarHideOffset();
    }

    private void __constructor__(String name) {
        $$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__(name);
    }

    /**
     * IntProperty receives the name first, then $$robo$init sets __robo_data__, and only then does
     * the body run through cell 0's call site.
     */
    ActionBarOverlayLayout$5(String name) {
        super(name);
        $$robo$init();
        invokeConstructor(this, name);
    }

    /**
     * The int overload Property callers use; the write happens in the call site target, not here.
     */
    @Override
    public void setValue(ActionBarOverlayLayout object,int value) {
        invokeSetValue(this, object, value);
    }

    /**
     * Returns whatever Integer cell 5's call site target produces.
     */
    @Override
    public Integer get(ActionBarOverlayLayout object) {
        return invokeGet(this, object);
    }

    /**
     * Skips the initializing call once the field already holds a value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)  __robo_data__ = invokeInitializing(this);

    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0: the site is linked once, with the name "__constructor__", the
     * (ActionBarOverlayLayout$5, String) void type and the body's handle. A LinkageError from
     * linking is cached, so each later construction rethrows it instead of relinking.
     */
    private static void invokeConstructor(ActionBarOverlayLayout$5 self, String name) {
        Linkage linkage;
        linkage = Linkage.cells.get(0);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call's static types to match the checked site type exactly;
        // Linkage.pass rethrows anything the body throws, unchanged.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self, name);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the five-argument bootstrap handle shared by the constructor, setValue and get
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(1);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    /**
     * The receiver is listed because the helpers pass self. constructorImplType omits it because
     * findSpecial prepends it, so both come to (ActionBarOverlayLayout$5, String) void.
     */
    private static MethodType constructorType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout$5.class, String.class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Cell 2. findSpecial with this class as caller gives a non-virtual handle to the private
     * body.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(2);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$__constructor__", constructorImplType(), ActionBarOverlayLayout$5.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] clsArray = new Class<?>[]{String.class};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * Cells 3 and 4. value stays a primitive int to match the int slot in setValueType.
     */
    private static void invokeSetValue(ActionBarOverlayLayout$5 self, ActionBarOverlayLayout object, int value) {
        Linkage linkage;
        linkage = Linkage.cells.get(3);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueType(), setValueHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self, object, value);
            return;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType setValueType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout$5.class, ActionBarOverlayLayout.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    private static MethodHandle setValueHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$setValue", setValueImplType(), ActionBarOverlayLayout$5.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType setValueImplType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, clsArray);
    }

    /**
     * The Integer cast gives invokeExact the Integer return type declared by getSiteType; an int
     * cast would not match and would throw WrongMethodTypeException.
     */
    private static Integer invokeGet(ActionBarOverlayLayout$5 self, ActionBarOverlayLayout object) {
        Linkage linkage;
        linkage = Linkage.cells.get(5);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Integer)((CallSite)linkage.get()).getTarget().invokeExact(self, object);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getSiteType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout$5.class, ActionBarOverlayLayout.class};
        return MethodType.methodType(Integer.class, clsArray);
    }

    private static MethodHandle getHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(6);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ActionBarOverlayLayout$5.class, "$$robo$$com_android_internal_widget_ActionBarOverlayLayout_5$get", getImplType(), ActionBarOverlayLayout$5.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType getImplType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout.class};
        return MethodType.methodType(Integer.class, clsArray);
    }

    /**
     * Cell 7 is linked by bootstrapInit with only lookup, name and type; its target maps self to
     * the object kept in __robo_data__.
     */
    private static Object invokeInitializing(ActionBarOverlayLayout$5 self) {
        Linkage linkage;
        linkage = Linkage.cells.get(7);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return ((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage;
        linkage = Linkage.cells.get(8);
        if (linkage == null)  {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] clsArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArray);
    }

    private static MethodType initializingType() {
        Class<?>[] clsArray = new Class<?>[]{ActionBarOverlayLayout$5.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    /** Lazily linked call sites and method handles, cached once per cell. */
    private static final class Linkage {
        /**
         * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
         * setValue, 5 and 6 get, 7 initializing site, 8 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(9);
        }

        /**
         * Callers pass either a value with a null error or a null value with an error, never both.
         */
        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first entry stored in a slot survives; a thread that loses the compareAndSet
         * race receives the winner's entry.
         */
        static Linkage keep(int i, Object object, LinkageError linkageError) {
            cells.compareAndSet(i, null, new Linkage(object, linkageError));
            return cells.get(i);
        }

        /**
         * A failed entry throws its stored error on every call, so a link failure is never
         * retried.
         */
        Object get() {
            if (this.error != null)  {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are lookup, name, the expected type at index 2, then any extras. A
         * non-CallSite result, or a target type that differs from index 2, raises
         * ClassCastException or WrongMethodTypeException, which the Throwable branch wraps in
         * BootstrapMethodError. Errors from the bootstrap itself are rethrown unchanged.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite)  {
                    if (((CallSite)object).getTarget().type().equals(objectArray[2]))  {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first. Its result passes
         * through MethodHandles.identity for the class at index 2, which checks it is of that
         * class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class)  {
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * For example, an IllegalAccessException with no cause becomes an IllegalAccessError with
         * its message and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (!(reflectiveOperationException.getCause() instanceof LinkageError))  {
                linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException)  {
                    linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException)  {
                    linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException)  {
                    linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                Throwable throwable = reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException;
                linkageError.initCause(throwable);
                return linkageError;
            }
            return (LinkageError)reflectiveOperationException.getCause();
        }

        /**
         * Declared to throw T, which is inferred unchecked at the call sites, so checked
         * throwables leave the helpers without wrapping; the RuntimeException return is never
         * produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
