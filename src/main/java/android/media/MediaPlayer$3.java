/*
 * Implements MediaPlayer's subtitle anchor so that Robolectric can intercept each of its calls.
 * The constructor, setSubtitleWidget and getSubtitleLooper each forward to a static site method.
 * On first use, that method asks InvokeDynamicSupport.bootstrap for a CallSite whose default
 * target is the matching private $$robo$$ method, then invokes the site's current target. Linked
 * call sites, method handles and linkage errors are stored once per slot in the shared
 * Linkage.cells array. Construction runs $$robo$init before the constructor site, so __robo_data__
 * is already filled by InvokeDynamicSupport.bootstrapInit; ShadowedObject reads it back through
 * $$robo$getData.
 */
package android.media;

import android.os.Looper;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaPlayer$3 implements SubtitleController.Anchor, ShadowedObject {

    /**
     * Written at most once, by $$robo$init, and read through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    MediaPlayer mediaPlayer;

    private void $$robo$$android_media_MediaPlayer_3$__constructor__(MediaPlayer mp) {
    }
    /**
     * Default target of the setSubtitleWidget site; callers reach it only through setWidgetSite,
     * so Robolectric may swap it for another target.
     */
    private final void $$robo$$android_media_MediaPlayer_3$setSubtitleWidget(SubtitleTrack.RenderingWidget subtitleWidget) {
        // No op
    }

    private final Looper $$robo$$android_media_MediaPlayer_3$getSubtitleLooper() {
        // Always the main looper
        return Looper.getMainLooper();
    }

    private void __constructor__(MediaPlayer mp) {
        $$robo$$android_media_MediaPlayer_3$__constructor__(mp);
    }

    /**
     * The field is stored before $$robo$init and the constructor site run, so both already see mp.
     */
    MediaPlayer$3(MediaPlayer mp) {
        this.mediaPlayer = mp;

        $$robo$init();
        constructorSite(this, mp);
    }

    @Override
    public void setSubtitleWidget(SubtitleTrack.RenderingWidget subtitleWidget) {
        setWidgetSite(this, subtitleWidget);
    }

    @Override
    public Looper getSubtitleLooper() {
        return getLooperSite(this);
    }
/**
 * Only initializes the data; mediaPlayer stays null and the constructor site is never invoked.
 */
public MediaPlayer$3() {
    $$robo$init();
}

protected void $$robo$init() {
    // The null check turns repeat calls into no-ops, keeping the first object bootstrapInit's
    // target returned.
    if (__robo_data__ == null) {
        __robo_data__ = initSite(this);
    }
}

public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

private static void constructorSite(MediaPlayer$3 instance, MediaPlayer mp) {
    // Cell 0 holds either the linked CallSite or the LinkageError from linking; null means linking
    // has not happened yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // site passes these arguments to the bootstrap as (lookup, name, type, handle, 0),
            // matching bootstrapType, and requires the returned target's type to equal
            // constructorType.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch(java.lang.LinkageError error) {
            // The failure is stored, so every later call rethrows the same error instead of
            // linking again.
            linked = Linkage.keep(0, null, error);
        }
    }
    // invokeExact needs the static types to be exactly (MediaPlayer$3, MediaPlayer)void, which the
    // parameter types here supply.
    try {
        ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance, mp);
    } catch(java.lang.Throwable thrown) {
        // Any throwable from the target, checked ones included, escapes unchanged through pass.
        throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            // Cell 1 caches the bootstrap handle shared by the constructor, setSubtitleWidget and
            // getSubtitleLooper sites.
            linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch(java.lang.ReflectiveOperationException error) {
            // failure turns the reflective exception into a LinkageError so it can be cached like
            // the other errors.
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[]{
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class
    });
}

private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{
        MediaPlayer$3.class, MediaPlayer.class
    });
}

private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            // findSpecial with MediaPlayer$3 as caller grants access to the private method and
            // prepends the receiver, so (MediaPlayer)void becomes (MediaPlayer$3,
            // MediaPlayer)void, equal to constructorType as site demands.
            linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$3.class, "$$robo$$android_media_MediaPlayer_3$__constructor__", constructorTargetType(), MediaPlayer$3.class), null);
        } catch(java.lang.ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType constructorTargetType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{
        MediaPlayer.class
    });
}

private static void setWidgetSite(MediaPlayer$3 instance, SubtitleTrack.RenderingWidget subtitleWidget) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            // Same linking scheme as the constructor, using cell 3 for the site and cell 4 for its
            // target handle.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "setSubtitleWidget", setWidgetType(), setWidgetHandle(), 0), null);
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance, subtitleWidget);
    } catch(java.lang.Throwable thrown) {
        throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
}

private static java.lang.invoke.MethodType setWidgetType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{
        MediaPlayer$3.class, SubtitleTrack.RenderingWidget.class
    });
}

private static java.lang.invoke.MethodHandle setWidgetHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$3.class, "$$robo$$android_media_MediaPlayer_3$setSubtitleWidget", setWidgetTargetType(), MediaPlayer$3.class), null);
        } catch(java.lang.ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(4, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType setWidgetTargetType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class<?>[]{
        SubtitleTrack.RenderingWidget.class
    });
}

private static Looper getLooperSite(MediaPlayer$3 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "getSubtitleLooper", getLooperType(), getLooperHandle(), 0), null);
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    try {
        // The Looper cast makes the invokeExact return type match getLooperType.
        return (Looper) ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch(java.lang.Throwable thrown) {
        throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
}

private static java.lang.invoke.MethodType getLooperType() {
    return java.lang.invoke.MethodType.methodType(Looper.class, new java.lang.Class<?>[]{
        MediaPlayer$3.class
    });
}

private static java.lang.invoke.MethodHandle getLooperHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
        try {
            linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(MediaPlayer$3.class, "$$robo$$android_media_MediaPlayer_3$getSubtitleLooper", getLooperTargetType(), MediaPlayer$3.class), null);
        } catch(java.lang.ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(6, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

/**
 * An empty parameter list, because findSpecial adds the receiver and yields (MediaPlayer$3)Looper.
 */
private static java.lang.invoke.MethodType getLooperTargetType() {
    return java.lang.invoke.MethodType.methodType(Looper.class, new java.lang.Class<?>[]{
        
    });
}

private static java.lang.Object initSite(MediaPlayer$3 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
        try {
            // The init site uses the three-argument bootstrapInit, with no target handle and no
            // trailing int.
            linked = Linkage.keep(7, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(7, null, error);
        }
    }
    try {
        // Returns Object without a cast so the call's type matches initType exactly.
        return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch(java.lang.Throwable thrown) {
        throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
}

private static java.lang.invoke.MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
        try {
            linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch(java.lang.ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
        } catch(java.lang.LinkageError error) {
            linked = Linkage.keep(8, null, error);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class<?>[]{
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
    });
}

private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[]{
        MediaPlayer$3.class
    });
}

private static final class Linkage {

    /**
     * Nine slots, for indices 0 to 8 as used above; a new site needs its own slot and a larger
     * array.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int i, java.lang.Object value, java.lang.LinkageError error) {
        // compareAndSet lets only the first writer win; a racing thread reads back the stored
        // winner, so all callers share one CallSite or one error.
        Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
        return Linkage.cells.get(i);
    }

    /**
     * A stored error is thrown on every call; otherwise the cached value is returned.
     */
    java.lang.Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
            java.lang.Object callsite = bootstrap.invokeWithArguments(args);
            if (!(callsite instanceof java.lang.invoke.CallSite)) {
                throw new java.lang.ClassCastException();
            }
            // args[2] is the MethodType the caller passed; a target of another type would fail at
            // invokeExact, so it is rejected here.
            if (!((java.lang.invoke.CallSite)callsite).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return callsite;
        } catch(java.lang.Error error) {
            // Errors propagate unchanged; other throwables become BootstrapMethodError, a
            // LinkageError, so the callers' catch blocks cache them.
            throw error;
        } catch(java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
        }
    }

    /**
     * Accepts only bootstraps with at least two parameters and a Lookup first, then runs the
     * result through identity for the class in args[2] to convert it to that type.
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new java.lang.BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch(java.lang.Error error) {
            throw error;
        } catch(java.lang.Throwable throwable) {
            throw new java.lang.BootstrapMethodError(throwable);
        }
    }

    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
        // A LinkageError cause is returned as it is rather than wrapped.
        if (e.getCause() instanceof java.lang.LinkageError) {
            return (java.lang.LinkageError)e.getCause();
        }
        // IncompatibleClassChangeError is the fallback, replaced by a matching subtype; a
        // NoSuchMethodException with message m becomes NoSuchMethodError(m).
        java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
        if (e instanceof java.lang.IllegalAccessException) {
            error = new java.lang.IllegalAccessError(e.getMessage());
        }
        if (e instanceof java.lang.NoSuchMethodException) {
            error = new java.lang.NoSuchMethodError(e.getMessage());
        }
        if (e instanceof java.lang.NoSuchFieldException) {
            error = new java.lang.NoSuchFieldError(e.getMessage());
        }
        // The cause is e's own cause when present, else e itself.
        error.initCause(e.getCause() == null? e : e.getCause());
        return error;
    }

    /**
     * The cast to T is erased, so x is thrown as is even when checked; the RuntimeException return
     * type lets callers write throw.
     */
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable x) throws T {
        throw (T)x;
    }
}
}
