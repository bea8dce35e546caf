/*
 * Gives an image an optional crop rectangle, and routes every public entry point through lazily
 * linked call sites instead of calling the private bodies directly. Construction runs in a fixed
 * order. First, $$robo$init fills __robo_data__ from an "initializing" call site bootstrapped by
 * InvokeDynamicSupport.bootstrapInit. Then a "__constructor__" call site, bootstrapped by
 * InvokeDynamicSupport.bootstrap, is invoked. getCropRect and setCropRect link the same way, each
 * against a findSpecial handle to its private $$robo$$ body. All linked sites, handles and linking
 * errors are cached in the shared Linkage slot array, with Image using slots 0 to 8 and Plane
 * using slots 9 to 13.
 */
package android.media;

import android.graphics.Rect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract
class Image implements AutoCloseable, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returns. $$robo$init sets it only while it is
     * still null, and $$robo$getData hands it out.
     */
    public transient Object __robo_data__;

    /**
     * The private body that constructorHandle binds to and that the "__constructor__" call site is
     * linked against. It does nothing itself.
     */
    private void $$robo$$android_media_Image$__constructor__() {
    }

    public abstract int getFormat();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract long getTimestamp();

    /**
     * Null means no crop has been set, so getCropRect reports the full image bounds. A non-null
     * value is a copy that was already clipped to the bounds when it was set.
     */
    private Rect mCropRect;

    /**
     * Returns a new Rect on every call, so a caller that edits the result cannot change the stored
     * crop. With no crop on a 640x480 image it returns 0,0,640,480, with the bounds read from
     * getWidth and getHeight at call time.
     */
    private final Rect $$robo$$android_media_Image$getCropRect() {
        if (mCropRect == null) {
            return new Rect(0, 0, getWidth(), getHeight());
        } else {
            return new Rect(mCropRect);
        }
    }

    /**
     * Copies the argument before clipping so the caller's Rect is left unchanged. The copy is
     * clipped to the image bounds, for example -10,-10,100,100 on a 640x480 image becomes
     * 0,0,100,100, and one wholly outside the image becomes empty. A null argument resets the crop
     * to the whole image.
     */
    private final void $$robo$$android_media_Image$setCropRect(Rect cropRect) {
        if (cropRect != null) {
            cropRect = new Rect(cropRect);
            // Rect.intersect changes the copy in place and returns false without touching it when
            // there is no overlap. That is why the no-overlap case needs an explicit setEmpty.
            if (!cropRect.intersect(0, 0, getWidth(), getHeight())) {
                cropRect.setEmpty();
            }
        }
        // Clipping happens only here, against the size at set time, so the stored value is not
        // re-clipped later.
        mCropRect = cropRect;
    }

    /**
     * Abstract view of one plane of pixel data, exposing its row stride, pixel stride and buffer.
     * It builds itself through the same init-then-constructor call site sequence as Image, using
     * Linkage slots 9 to 13.
     */
    public static abstract class Plane implements ShadowedObject {
        public transient Object __robo_data__;

        private void $$robo$$android_media_Image_Plane$__constructor__() {
        }

        public abstract int getRowStride();

        public abstract int getPixelStride();

        public abstract ByteBuffer getBuffer();

        private void __constructor__() {
            $$robo$$android_media_Image_Plane$__constructor__();
        }

        /**
         * Init runs before the constructor call site, so __robo_data__ is already set when the
         * linked constructor target runs.
         */
        protected Plane() {
            $$robo$init();
            callConstructor(this);
        }

        /**
         * The null check means a later call keeps the first value instead of asking the init call
         * site again.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = callInit(this);
            }
        }

        public Object $$robo$getData() {
            return __robo_data__;
        }

        /**
         * The first call links slot 9 by running the bootstrap with the name "__constructor__",
         * the site type (Plane)void, the handle to the private body and the int 0. Later calls
         * reuse the cached site. A LinkageError during linking is cached too, so every later call
         * rethrows that same error instead of retrying.
         */
        private static void callConstructor(Plane plane) {
            Linkage cell = Linkage.cells.get(9);
            if (cell == null) {
                try {
                    cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                            "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(9, null, error);
                }
            }
            // invokeExact needs the call shape (Plane)void to match the site type exactly.
            // Anything the target throws, checked or not, is rethrown unchanged by pass.
            try {
                ((CallSite) cell.get()).getTarget().invokeExact(plane);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            }
        }

        /**
         * Resolves the static bootstrap method once per slot. A reflective failure is turned into
         * the matching LinkageError by failure before it is cached.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage cell = Linkage.cells.get(10);
            if (cell == null) {
                try {
                    cell = Linkage.keep(10, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException target) {
                    cell = Linkage.keep(10, null, Linkage.failure(target));
                } catch (LinkageError error) {
                    cell = Linkage.keep(10, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

        /**
         * Matches the order of the arguments that site passes: lookup, name, site type, target
         * handle, then the int.
         */
        private static MethodType bootstrapType() {
            Class<?>[] params = new Class[5];
            params[0] = MethodHandles.Lookup.class;
            params[1] = String.class;
            params[2] = MethodType.class;
            params[3] = MethodHandle.class;
            params[4] = int.class;
            return MethodType.methodType(CallSite.class, params);
        }

        private static MethodType constructorSiteType() {
            Class<?>[] params = new Class[1];
            params[0] = Plane.class;
            return MethodType.methodType(void.class, params);
        }

        /**
         * findSpecial with Plane as the special caller binds to this exact private method with no
         * virtual dispatch. The returned handle has type (Plane)void because the receiver is
         * prepended, which is what lets it match constructorSiteType.
         */
        private static MethodHandle constructorHandle() {
            Linkage cell = Linkage.cells.get(11);
            if (cell == null) {
                try {
                    cell = Linkage.keep(11,
                            MethodHandles.lookup().findSpecial(Plane.class, "$$robo$$android_media_Image_Plane$__constructor__",
                                    noArgsVoidType(), Plane.class),
                            null);
                } catch (ReflectiveOperationException target) {
                    cell = Linkage.keep(11, null, Linkage.failure(target));
                } catch (LinkageError error) {
                    cell = Linkage.keep(11, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

        private static MethodType noArgsVoidType() {
            Class<?>[] params = new Class[0];
            return MethodType.methodType(void.class, params);
        }

        /**
         * Links slot 12 through bootstrapInit with the name "initializing" and the type
         * (Plane)Object. Unlike the other sites, no target handle or int is passed. The result
         * becomes __robo_data__.
         */
        private static Object callInit(Plane plane) {
            Linkage cell = Linkage.cells.get(12);
            if (cell == null) {
                try {
                    cell = Linkage.keep(12, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                            initSiteType()), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(12, null, error);
                }
            }
            try {
                // Returning the result gives invokeExact the call shape (Plane)Object, which
                // matches initSiteType.
                return ((CallSite) cell.get()).getTarget().invokeExact(plane);
            } catch (Throwable throwable) {
                throw Linkage.pass(throwable);
            }
        }

        private static MethodHandle initBootstrapHandle() {
            Linkage cell = Linkage.cells.get(13);
            if (cell == null) {
                try {
                    cell = Linkage.keep(13, MethodHandles.lookup()
                            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
                } catch (ReflectiveOperationException target) {
                    cell = Linkage.keep(13, null, Linkage.failure(target));
                } catch (LinkageError error) {
                    cell = Linkage.keep(13, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

        /**
         * A three-parameter bootstrap shape, matching the three arguments that callInit passes to
         * site.
         */
        private static MethodType initBootstrapType() {
            Class<?>[] params = new Class[3];
            params[0] = MethodHandles.Lookup.class;
            params[1] = String.class;
            params[2] = MethodType.class;
            return MethodType.methodType(CallSite.class, params);
        }

        private static MethodType initSiteType() {
            Class<?>[] params = new Class[1];
            params[0] = Plane.class;
            return MethodType.methodType(Object.class, params);
        }
    }

    public abstract Plane[] getPlanes();

    @Override
    public abstract void close();

    private void __constructor__() {
        $$robo$$android_media_Image$__constructor__();
    }

    /**
     * Same order as Plane: the data is initialised first, then the constructor call site runs.
     */
    protected Image() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * What runs is the target of the CallSite that the bootstrap returns for "getCropRect", which
     * site has checked to have type (Image)Rect.
     */
    public Rect getCropRect() {
        return callGetCropRect(this);
    }

    /**
     * Dispatches through the slot 5 call site, whose target site has checked to have type
     * (Image,Rect)void.
     */
    public void setCropRect(Rect cropRect) {
        callSetCropRect(this, cropRect);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the Image constructor site. Linking and caching follow the same steps as the
     * Plane version in slot 9.
     */
    private static void callConstructor(Image image) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(image);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor, getCropRect and setCropRect
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException target) {
                cell = Linkage.keep(1, null, Linkage.failure(target));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = MethodHandle.class;
        params[4] = int.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] params = new Class[1];
        params[0] = Image.class;
        return MethodType.methodType(void.class, params);
    }

    /**
     * The handle type is (Image)void, with the receiver prepended to the noArgsVoidType signature.
     */
    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(Image.class, "$$robo$$android_media_Image$__constructor__",
                                        noArgsVoidType(), Image.class),
                        null);
            } catch (ReflectiveOperationException target) {
                cell = Linkage.keep(2, null, Linkage.failure(target));
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] params = new Class[0];
        return MethodType.methodType(void.class, params);
    }

    /**
     * Links slot 3 once, passing getCropRectHandle as the target handed to the bootstrap.
     */
    private static Rect callGetCropRect(Image image) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "getCropRect", getCropRectSiteType(), getCropRectHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (Rect) cast sets the call's return type for invokeExact. Without it the shape
            // would be (Image)Object, and the exact match against (Image)Rect would fail with
            // WrongMethodTypeException.
            return (Rect) ((CallSite) cell.get()).getTarget().invokeExact(image);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getCropRectSiteType() {
        Class<?>[] params = new Class[1];
        params[0] = Image.class;
        return MethodType.methodType(Rect.class, params);
    }

    /**
     * Slot 4 handle with type (Image)Rect: getCropRectType's ()Rect with the Image receiver added
     * in front.
     */
    private static MethodHandle getCropRectHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(Image.class, "$$robo$$android_media_Image$getCropRect",
                                        getCropRectType(), Image.class),
                        null);
            } catch (ReflectiveOperationException target) {
                cell = Linkage.keep(4, null, Linkage.failure(target));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType getCropRectType() {
        Class<?>[] params = new Class[0];
        return MethodType.methodType(Rect.class, params);
    }

    /**
     * Links slot 5 once against setCropRectHandle. The statement form gives invokeExact the shape
     * (Image,Rect)void.
     */
    private static void callSetCropRect(Image image, Rect cropRect) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "setCropRect", setCropRectSiteType(), setCropRectHandle(), 0), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(image, cropRect);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType setCropRectSiteType() {
        Class<?>[] params = new Class[2];
        params[0] = Image.class;
        params[1] = Rect.class;
        return MethodType.methodType(void.class, params);
    }

    /**
     * Slot 6 handle with type (Image,Rect)void, built from setCropRectType's (Rect)void with the
     * receiver added.
     */
    private static MethodHandle setCropRectHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6,
                        MethodHandles.lookup()
                                .findSpecial(Image.class, "$$robo$$android_media_Image$setCropRect",
                                        setCropRectType(), Image.class),
                        null);
            } catch (ReflectiveOperationException target) {
                cell = Linkage.keep(6, null, Linkage.failure(target));
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType setCropRectType() {
        Class<?>[] params = new Class[1];
        params[0] = Rect.class;
        return MethodType.methodType(void.class, params);
    }

    /**
     * Slot 7 init site for Image, shaped (Image)Object and built from the slot 8 bootstrapInit
     * handle.
     */
    private static Object callInit(Image image) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                        initSiteType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(image);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException target) {
                cell = Linkage.keep(8, null, Linkage.failure(target));
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initSiteType() {
        Class<?>[] params = new Class[1];
        params[0] = Image.class;
        return MethodType.methodType(Object.class, params);
    }

    // Lazily linked call sites and method handles, cached once per slot along with any linkage failure.
    private static final class Linkage {
        /**
         * One slot per cached link. Slots 0 to 8 serve Image (constructor site, bootstrap,
         * constructor handle, getCropRect site and handle, setCropRect site and handle, init site,
         * init bootstrap). Slots 9 to 13 serve Plane (constructor site, bootstrap, constructor
         * handle, init site, init bootstrap).
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        /**
         * The linked CallSite or MethodHandle, or null when linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed, in which case get throws it instead of returning
         * value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError failure) {
            this.value = value;
            error = failure;
        }

        /**
         * compareAndSet makes the first stored cell win when threads race. Each caller then gets
         * back whatever cell is in the slot, so all threads share one link, though a losing thread
         * may already have run the bootstrap or lookup.
         */
        static Linkage keep(int slot, Object value, LinkageError failure) {
            cells.compareAndSet(slot, null, new Linkage(value, failure));
            return cells.get(slot);
        }

        /**
         * Throws the same cached error instance on every call for a slot that failed to link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap method with the given arguments and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested site type. This mirrors
         * invokedynamic linkage: Errors pass through unchanged and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite && ((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                // Both of these are RuntimeExceptions rather than Errors, so the Throwable branch
                // below wraps them in BootstrapMethodError.
                throw made instanceof CallSite ? new WrongMethodTypeException() : new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        /**
         * Resolves a dynamic constant; the bootstrap must take at least two parameters with a
         * Lookup first. Passing the result through identity of arguments[2] checks that it can
         * be converted to the declared type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError that direct linking would raise. A
         * cause that is already a LinkageError is returned as it is. Otherwise the type decides
         * the mapping: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError. For example, a findSpecial on a missing name gives a
         * NoSuchMethodError with the same message and the exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reason.getMessage());
            }
            // The cause is the original exception's own cause when it has one, and otherwise the
            // exception itself.
            failure.initCause(reason.getCause() == null ? reason : reason.getCause());
            return failure;
        }

        /**
         * The cast to T is erased, so the Throwable is thrown exactly as it came in, even a
         * checked one. The RuntimeException return type only lets callers write throw
         * Linkage.pass(...); the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
