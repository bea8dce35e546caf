/*
 * A text span that paints a background colour which can change after the span is created: one int
 * is set by a constructor or setter, written to and read from a Parcel, and copied into
 * TextPaint.bgColor when text is drawn. Each public constructor first fills __robo_data__ through
 * $$robo$init and then forwards to a static link helper, as each public method does. Each helper
 * lazily builds a CallSite through InvokeDynamicSupport.bootstrap around a findSpecial handle to
 * the matching private $$robo$$ method, then calls the site's target with invokeExact. Built sites
 * and handles, and any errors from linking them, are kept per slot in the shared Linkage.cells
 * array. Only the first entry stored in a slot is ever used, and a cached failure is rethrown on
 * every later call.
 */
package android.media;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * ShadowedObject is what makes $$robo$getData expose the per-instance object from linkInit. As a
 * CharacterStyle marked UpdateAppearance, the span changes how text is drawn, not how it is laid
 * out.
 */
public class MutableBackgroundColorSpan extends CharacterStyle implements UpdateAppearance, ParcelableSpan, ShadowedObject {
  /**
   * Per-instance object returned by the init call site. It stays null until $$robo$init runs, and
   * transient keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * The span's only state: the value copied into TextPaint.bgColor and the single int written to a
   * Parcel. The no-argument constructor leaves it at 0.
   */
  private int mColor;

  /**
   * Body behind the int constructor, reached through the call site built in linkIntConstructor
   * from a findSpecial handle.
   */
  private void $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(int color) {
    mColor = color;
  }

  /**
   * Reads exactly one int to match the single writeInt in the writeToParcel body, so a colour such
   * as 0x80FF0000 written and read back is unchanged.
   */
  private void $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(android.os.Parcel src) {
    mColor = src.readInt();
  }

  /**
   * Accepts any int with no checks. Because the span keeps the value, the new colour shows at the
   * next updateDrawState without replacing the span.
   */
  private final void $$robo$$android_media_MutableBackgroundColorSpan$setBackgroundColor(int color) {
    mColor = color;
  }

  private final int $$robo$$android_media_MutableBackgroundColorSpan$getBackgroundColor() {
    return mColor;
  }

  /**
   * Reports the platform's background-colour span id rather than an id of its own, so code that
   * dispatches on this id treats the span as a background-colour span.
   */
  private final int $$robo$$android_media_MutableBackgroundColorSpan$getSpanTypeId() {
    return TextUtils.BACKGROUND_COLOR_SPAN;
  }

  /**
   * 0 declares no special objects, such as file descriptors, in the parcelled form, which is a
   * single int.
   */
  private final int $$robo$$android_media_MutableBackgroundColorSpan$describeContents() {
    return 0;
  }

  /**
   * flags is ignored. The one int written here must stay in step with the readInt in the Parcel
   * constructor body.
   */
  private final void $$robo$$android_media_MutableBackgroundColorSpan$writeToParcel(android.os.Parcel dest, int flags) {
    dest.writeInt(mColor);
  }

  /**
   * Overwrites the paint's background colour on every draw, so the latest mColor is what gets
   * painted.
   */
  private final void $$robo$$android_media_MutableBackgroundColorSpan$updateDrawState(TextPaint ds) {
    ds.bgColor = mColor;
  }


  private void __constructor__(int i) {
    $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(i);
  }

  /**
   * $$robo$init runs before linking, so the call site's target sees an object whose per-instance
   * data has already been requested.
   */
  public MutableBackgroundColorSpan(int i) {
    $$robo$init();
    // The linked target is what stores the colour; this constructor assigns nothing itself.
    linkIntConstructor(this, i);
  }


  private void __constructor__(android.os.Parcel parcel) {
    $$robo$$android_media_MutableBackgroundColorSpan$__constructor__(parcel);
  }

  /**
   * Same order as the int constructor: init first, then the Parcel body through slot 3's call
   * site.
   */
  public MutableBackgroundColorSpan(android.os.Parcel parcel) {
    $$robo$init();
    linkParcelConstructor(this, parcel);
  }


  /**
   * Goes through slot 5's call site. mColor changes only if the site's target runs the private
   * setter body.
   */
  public void setBackgroundColor(int i) {
    linkSetBackgroundColor(this, i);
  }


  /**
   * Returns whatever the call site's target yields, which linkGetBackgroundColor narrows with an
   * exact int cast.
   */
  public int getBackgroundColor() {
    return linkGetBackgroundColor(this);
  }


  @Override
  public int getSpanTypeId() {
    return linkGetSpanTypeId(this);
  }


  @Override
  public int describeContents() {
    return linkDescribeContents(this);
  }


  @Override
  public void writeToParcel(Parcel parcel, int i) {
    linkWriteToParcel(this, parcel, i);
  }


  @Override
  public void updateDrawState(TextPaint paint) {
    linkUpdateDrawState(this, paint);
  }



  /**
   * Only prepares per-instance data. No link call follows, so mColor keeps its default of 0.
   */
  public MutableBackgroundColorSpan() {
    $$robo$init();
  }


  /**
   * The null check makes repeated calls keep the first data object instead of linking init again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  /**
   * Null until $$robo$init has stored the result of linkInit.
   */
  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Each link helper follows one pattern: read its cell, build and keep an entry on first use,
   * then invoke the cached site's target.
   */
  private static void linkIntConstructor(MutableBackgroundColorSpan target, int color) {
    // Slot 0 holds the CallSite for the int constructor, or the LinkageError raised while building
    // it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
          // Bootstrap arguments are (lookup, name, type, handle, 0), matching bootstrapType, and
          // Linkage.site checks the target against element 2, the type. If bootstrapHandle or
          // intConstructorHandle rethrows a cached error, that error is caught below and stored in
          // slot 0 as well.
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", intConstructorType(), intConstructorHandle(), 0), null);
      } catch (LinkageError linking) {
          // keep may return another thread's entry if that one was stored first; either way every
          // caller ends up with a single shared entry.
          linked = Linkage.keep(0, null, linking);
      }
    }
    // invokeExact needs the call's static shape, (MutableBackgroundColorSpan, int)void, to equal
    // the target's type exactly, or it throws WrongMethodTypeException. A cached LinkageError from
    // get() is also thrown inside this try.
    try {
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target, color);
    } catch (Throwable throwable) {
      // pass rethrows the throwable unchanged, checked or not, so callers see the target's own
      // exception rather than a wrapper.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which every link helper except
   * linkInit shares.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
        try {
        	linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        	} catch (ReflectiveOperationException reflective) {
          // Reflective failures are turned into a LinkageError by failure so they fit the entry's
          // error field.
          linked = Linkage.keep(1, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(1, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Must equal bootstrap's declared signature exactly; otherwise findStatic fails and the failure
   * is cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * (span, int)void. Shared by the int constructor and setBackgroundColor, since both take a
   * receiver plus an int and return nothing.
   */
  private static MethodType intConstructorType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle intConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
        try {
          Class<?>[] parameters = { int.class };
          // findSpecial with this class as caller binds to this class's private method without
          // virtual dispatch. The resulting handle puts the receiver first, giving
          // (MutableBackgroundColorSpan, int)void, the same as intConstructorType.
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$__constructor__", MethodType.methodType(void.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(2, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(2, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Same pattern as linkIntConstructor, using slots 3 and 4 and a Parcel argument instead of an
   * int.
   */
  private static void linkParcelConstructor(MutableBackgroundColorSpan target, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", parcelConstructorType(), parcelConstructorHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(3, null, linking);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target, parcel);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Must match the static types passed to invokeExact in linkParcelConstructor: (span,
   * Parcel)void.
   */
  private static MethodType parcelConstructorType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class, android.os.Parcel.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle parcelConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
        try {
          Class<?>[] parameters = { android.os.Parcel.class };
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$__constructor__", MethodType.methodType(void.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(4, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(4, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 5 and 6. A call to the public setter goes from here to the cached site's target.
   */
  private static void linkSetBackgroundColor(MutableBackgroundColorSpan target, int i) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
          // Reuses intConstructorType because the setter has the same (span, int)void shape; only
          // the name and the handle differ.
          linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setBackgroundColor", intConstructorType(), setBackgroundColorHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(5, null, linking);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target, i);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle setBackgroundColorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
        try {
          Class<?>[] parameters = { int.class };
          linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$setBackgroundColor", MethodType.methodType(void.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(6, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(6, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 7 and 8. The result passes straight back to getBackgroundColor.
   */
  private static int linkGetBackgroundColor(MutableBackgroundColorSpan target) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
        try {
          linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getBackgroundColor", selfIntType(), getBackgroundColorHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(7, null, linking);
      }
    }
    try {
      // The (int) cast sets the call's symbolic return type to int, so its type equals
      // selfIntType's (span)int as invokeExact requires.
      return (int)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * (span)int, shared by getBackgroundColor, getSpanTypeId and describeContents.
   */
  private static MethodType selfIntType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class };
    return MethodType.methodType(int.class, parameters);
  }

  private static MethodHandle getBackgroundColorHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
        try {
          Class<?>[] parameters = {  };
          linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$getBackgroundColor", MethodType.methodType(int.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(8, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(8, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 9 and 10, with the same shape and cast as linkGetBackgroundColor.
   */
  private static int linkGetSpanTypeId(MutableBackgroundColorSpan target) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
        try {
          linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSpanTypeId", selfIntType(), getSpanTypeIdHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(9, null, linking);
      }
    }
    try {
      return (int)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle getSpanTypeIdHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
        try {
          Class<?>[] parameters = {  };
          linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$getSpanTypeId", MethodType.methodType(int.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(10, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(10, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 11 and 12, with the same shape and cast as linkGetBackgroundColor.
   */
  private static int linkDescribeContents(MutableBackgroundColorSpan target) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
        try {
          linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "describeContents", selfIntType(), describeContentsHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(11, null, linking);
      }
    }
    try {
      return (int)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle describeContentsHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
        try {
          Class<?>[] parameters = {  };
          linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$describeContents", MethodType.methodType(int.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(12, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(12, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 13 and 14. The call's static types, (span, Parcel, int)void, must equal
   * writeToParcelType.
   */
  private static void linkWriteToParcel(MutableBackgroundColorSpan target, Parcel dest, int flags) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
        try {
          linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "writeToParcel", writeToParcelType(), writeToParcelHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(13, null, linking);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target, dest, flags);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType writeToParcelType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class, android.os.Parcel.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle writeToParcelHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
        try {
          Class<?>[] parameters = { android.os.Parcel.class, int.class };
          linked = Linkage.keep(14, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$writeToParcel", MethodType.methodType(void.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(14, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(14, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slots 15 and 16. The call's static types, (span, TextPaint)void, must equal
   * updateDrawStateType.
   */
  private static void linkUpdateDrawState(MutableBackgroundColorSpan target, TextPaint paint) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
        try {
          linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "updateDrawState", updateDrawStateType(), updateDrawStateHandle(), 0), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(15, null, linking);
      }
    }
    try {
      ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target, paint);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType updateDrawStateType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class, TextPaint.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle updateDrawStateHandle() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
        try {
          Class<?>[] parameters = { TextPaint.class };
          linked = Linkage.keep(16, MethodHandles.lookup().findSpecial(MutableBackgroundColorSpan.class, "$$robo$$android_media_MutableBackgroundColorSpan$updateDrawState", MethodType.methodType(void.class, parameters), MutableBackgroundColorSpan.class), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(16, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(16, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Slot 17 holds the init call site. Unlike the other sites it is built by bootstrapInit from
   * only (lookup, name, type), with no target handle.
   */
  private static Object linkInit(MutableBackgroundColorSpan target) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
        try {
          // arguments[2] is selfObjectType here, so the check in Linkage.site still compares the
          // target against the expected type.
          linked = Linkage.keep(17, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", selfObjectType()), null);
      } catch (LinkageError linking) {
          linked = Linkage.keep(17, null, linking);
      }
    }
    try {
      // No cast is needed because the call's return type, Object, already matches selfObjectType.
      return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(target);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 18 is the highest index, which is why cells holds 19 entries.
   */
  private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
        try {
          linked = Linkage.keep(18, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (ReflectiveOperationException reflective) {
          linked = Linkage.keep(18, null, Linkage.failure(reflective));
        } catch (LinkageError linking) {
          linked = Linkage.keep(18, null, linking);
        }
      }
    return (java.lang.invoke.MethodHandle)linked.get();
  }

  /**
   * Must equal bootstrapInit's declared signature, (Lookup, String, MethodType)CallSite, for
   * findStatic to succeed.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType selfObjectType() {
    Class<?>[] parameters = { MutableBackgroundColorSpan.class };
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each lazily linked call site or handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * A built CallSite or MethodHandle. Each keep call passes null for either value or error.
     */
    final Object value;
    /**
     * When set, get() throws this error instead of returning value.
     */
    final LinkageError error;
    /**
     * Indexes 0 to 18, one per link helper or handle. compareAndSet from null makes each slot
     * write-once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores an entry only into an empty slot and returns what the slot then holds. Concurrent
     * first callers all use the winning entry, and a stored failure is never replaced by a later
     * success.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is rethrown as the same error object on every use, and linking is not
      // tried again.
      if (error != null) throw error;
      return value;
    }

    /**
     * arguments is the bootstrap's full argument list, so arguments[2] is the expected MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        // For example, a target typed (span)Object where (span)int was passed fails this check.
        if (!((CallSite)value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return value;
      }
      catch (Error error) {
        // Errors, including LinkageErrors, pass through unchanged, so the callers' LinkageError
        // catch caches them as they are.
        throw error;
      }
      catch (Throwable throwable) {
        // Anything else is wrapped in BootstrapMethodError, a LinkageError, so that it is cached
        // too. This includes the ClassCastException or WrongMethodTypeException raised above.
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Prefers a LinkageError that is already the cause. Otherwise it picks the closest error type:
     * NoSuchMethodException with message m becomes NoSuchMethodError(m), IllegalAccessException
     * becomes IllegalAccessError, and other reflective exceptions become
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      // Attaches the exception's cause if it has one, otherwise the exception itself, so the stack
      // trace leads back to the reflective failure.
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    /**
     * T is inferred as an unchecked type at each call, so a checked throwable escapes without a
     * throws clause. The RuntimeException return type only lets callers write throw
     * Linkage.pass(...); the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast is erased, so it never fails and the same object is thrown.
      throw (T)throwable;
    }
  }
}
