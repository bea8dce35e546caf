/*
 * Holds a telecom phone-account handle made of a ComponentName and a String id, with value
 * equality, hashing, a text form and Parcel round-tripping. No public method or constructor does
 * its work directly: each hands its receiver and arguments to a static call helper. The helper
 * links a call site once, by calling InvokeDynamicSupport.bootstrap with a findSpecial handle to
 * the matching private $$robo$$ body, and stores it in its slot of the shared cells array. It then
 * invokes that site's target. Both successful links and linking errors are cached per slot through
 * Linkage.keep, so the first outcome is reused by later calls and other threads. Every constructor
 * calls $$robo$init before routing, so __robo_data__ is filled from the initializing site before
 * any body runs, and CREATOR is set only once __staticInitializer__ runs.
 */
package android.telecom;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through $$robo$getData, which exposes __robo_data__. The two instance
 * fields are written only by the two $$robo$$ constructor bodies that take arguments, so after the
 * no-argument constructor both stay null.
 */
public class PhoneAccountHandle implements Parcelable, ShadowedObject {
    private ComponentName mComponentName;
    private String mId;
    /**
     * Sets up only the per-instance data and routes no constructor body, so both fields remain
     * null; the hashCode body gives 0 for such a handle and the toString body gives "null, null".
     */
    public PhoneAccountHandle() {
        $$robo$init();
    }

    /**
     * Constructor body for the (ComponentName, String) form: stores both references with no null
     * check, so a null component or id is kept and is later compared, hashed and parceled as null.
     */
    private void $$robo$$android_telecom_PhoneAccountHandle$__constructor__(ComponentName componentName, String id) {

        this.mComponentName = componentName;
        this.mId = id;
    }

    /**
     * Forwards to the body above; its name matches the "__constructor__" name given to the
     * constructor call sites, while the sites bind the $$robo$$ method directly.
     */
    private void __constructor__(ComponentName componentName, String id) {
        $$robo$$android_telecom_PhoneAccountHandle$__constructor__(componentName, id);
    }

    /**
     * Creates a handle for the given component and identifier.
     * 
     * @param componentName The component name associated with this {@link PhoneAccountHandle}.
     * @param id The identifier associated with this {@link PhoneAccountHandle}.
     */
    public PhoneAccountHandle(ComponentName componentName, String id) {
      // Per-instance data must exist before any body runs, so $$robo$init comes first;
      // callConstructor then passes this and both arguments to the target of cell 0's call site,
      // which was built around the $$robo$$ constructor body.
      $$robo$init();
      callConstructor(this, componentName, id);
    }

    /**
     * Reads through callGetComponentName and cell 3 instead of the field, so equals, which calls
     * this getter on both sides, is routed through the call site as well.
     */
    public ComponentName getComponentName() {
        return callGetComponentName(this);
    }

    /**
     * Body behind cell 4's handle; returns the stored reference itself, null included.
     */
    private final ComponentName $$robo$$android_telecom_PhoneAccountHandle$getComponentName() {
        return mComponentName;
    }

    /**
     * @return The identifier associated with the {@link PhoneAccountHandle}.
     */
    public String getId() {
        // Routed through cells 5 and 6; the body returns the id field as stored, possibly null.
        return callGetId(this);
    }

    private final String $$robo$$android_telecom_PhoneAccountHandle$getId() {
        return mId;
    }

    /**
     * @return The hash code of this {@link PhoneAccountHandle}.
     */
    public int hashCode() {
        // Routed through cells 7 and 8 to the body below.
        return callHashCode(this);
    }

    /**
     * Adds the two field hashes, with Objects.hashCode giving 0 for null: a handle with null
     * component and null id hashes to 0 + 0 = 0. The int sum wraps on overflow. It uses the same
     * two values equals compares, so handles that are equal hash alike.
     */
    private final int $$robo$$android_telecom_PhoneAccountHandle$hashCode() {
        return Objects.hashCode(mComponentName) + Objects.hashCode(mId);
    }

    /**
     * @return String representation of PhoneAccountHandle.
     */
    public String toString() {
        // Routed through cells 9 and 10 to the body below.
        return callToString(this);
    }

    private final String $$robo$$android_telecom_PhoneAccountHandle$toString() {
        // String concatenation turns a null field into the text "null", so the result is never
        // null; a handle with a null id prints as the component's text followed by ", null".
        return mComponentName + ", " + mId;
    }

    /**
     * Determines if two {@code PhoneAccountHandle} instances are equal.
     */
    public boolean equals(Object obj) {
        // Routed through cells 11 and 12; obj reaches the body unchanged, whatever its type.
        return callEquals(this, obj);
    }

    /**
     * Accepts any PhoneAccountHandle, subclasses included, and compares component then id with
     * Objects.equals, so two null values match. Both sides are read through the public getters, so
     * each comparison goes through cells 3 and 5. Anything that is not a PhoneAccountHandle, null
     * included, gives false.
     */
    private final boolean $$robo$$android_telecom_PhoneAccountHandle$equals(Object obj) {
        return obj != null
                && obj instanceof PhoneAccountHandle
                && Objects.equals(
                        ((PhoneAccountHandle) obj).getComponentName(), this.getComponentName())
                && Objects.equals(((PhoneAccountHandle) obj).getId(), this.getId());
    }

    public int describeContents() {
        // Routed through cells 13 and 14 to the body below.
        return callDescribeContents(this);
    }

    /**
     * Returns 0, so no contents bit such as CONTENTS_FILE_DESCRIPTOR is reported for this object.
     */
    private final int $$robo$$android_telecom_PhoneAccountHandle$describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Routed through cells 15 and 16; flags is passed on to the body unchanged.
        callWriteToParcel(this, parcel, flags);
    }

    /**
     * Writes the component with writeParcelable, passing flags through, then the id as a string.
     * The Parcel constructor body reads them back in this same order, so adding or reordering a
     * field means changing both places together.
     */
    private final void $$robo$$android_telecom_PhoneAccountHandle$writeToParcel(Parcel out, int flags) {

        out.writeParcelable(mComponentName, flags);
        out.writeString(mId);
    }

    private PhoneAccountHandle(Parcel in) {
        // Fills per-instance data, then routes through cell 17 to the body that reads both fields
        // from the parcel. The package-private constructor below reuses this one through this(in).
        $$robo$init();
        callParcelConstructor(this, in);
    }

    private void $$robo$$android_telecom_PhoneAccountHandle$__constructor__(Parcel in) {

        // Passes this class's loader so readParcelable can load the stored Parcelable class; the
        // order, component then id, mirrors writeToParcel.
        mComponentName = in.readParcelable(getClass().getClassLoader());
        mId = in.readString();
    }

    private void __constructor__(Parcel in) {
        $$robo$$android_telecom_PhoneAccountHandle$__constructor__(in);
    }

    PhoneAccountHandle(Parcel in, PhoneAccountHandleCreator phoneAccountHandleCreator) {
      // this(in) reads the whole parcel first. The $$robo$init that follows finds __robo_data__
      // already set by the delegated constructor and does nothing, unless that data came back
      // null. Cell 19 then routes this, the parcel and the creator to an empty body, so the
      // creator, null when PhoneAccountHandleCreator calls in, does not change the fields.
      this(in);
      $$robo$init();
      callCreatorConstructor(this, in, phoneAccountHandleCreator);
    }

    /**
     * Empty body; the fields were already filled by the Parcel body through this(in).
     */
    private void $$robo$$android_telecom_PhoneAccountHandle$__constructor__(Parcel in, PhoneAccountHandleCreator creator) {

    }

    private void __constructor__(Parcel in, PhoneAccountHandleCreator creator) {
        $$robo$$android_telecom_PhoneAccountHandle$__constructor__(in, creator);
    }

    /**
     * Parcel's creator for this type. It has no initializer, so it reads null until
     * __staticInitializer__ assigns a new PhoneAccountHandleCreator.
     */
    public static Creator<PhoneAccountHandle> CREATOR;
    static void __staticInitializer__() {

        CREATOR = new PhoneAccountHandleCreator();
    }
    protected void $$robo$init() {
        // Fills __robo_data__ from the initializing call site in cell 21 only while it is null, so
        // a repeat call, such as the second one in the Parcel-and-creator constructor, keeps the
        // existing data.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    /**
     * Per-instance data returned by $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use. The bootstrap handle is called with this class's lookup, the name
     * "__constructor__", the site type (PhoneAccountHandle, ComponentName, String)void, the body
     * handle and 0, and the resulting site is kept. Later calls find the slot filled and skip
     * linking.
     */
    private static void callConstructor(PhoneAccountHandle instance, ComponentName componentName, String id) {
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.linkCallSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorSiteType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so every later constructor call rethrows that
                // same error from Linkage.get instead of trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's type to equal the site type exactly. The statement form
        // gives a void return with the three declared argument types, matching
        // constructorSiteType. Any throwable from the target is rethrown unchanged by pass.
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(instance, componentName, id);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Looks up the static InvokeDynamicSupport.bootstrap with bootstrapType and caches it in cell
     * 1, shared by every routed method except initializing. failure turns a
     * ReflectiveOperationException into the matching LinkageError, so callers only handle
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = cells.get(1);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(1, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error here if the lookup failed; the caller's catch of LinkageError
        // then stores that error in its own slot as well.
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite lines up with the five arguments
     * each linkCallSite call passes after the bootstrap: lookup, name, site type, body handle and
     * 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * Site type for the two-argument constructor: the receiver first, then the constructor's own
     * parameters, returning void.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class, ComponentName.class, String.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * findSpecial with PhoneAccountHandle as the special caller binds this class's private body
     * without virtual dispatch. The handle has the receiver prepended, so the target type
     * (ComponentName, String)void becomes (PhoneAccountHandle, ComponentName, String)void, the
     * same as the site type. The handle is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = cells.get(2);

        if (linkage == null) {
            try {
                // Three overloads share this $$robo$$ constructor name, so the target type alone
                // picks the (ComponentName, String) one here.
                linkage =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$__constructor__",
                                                constructorTargetType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(2, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] ptypes = {ComponentName.class, String.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Same link-once pattern on cell 3 with the name "getComponentName" and the getter body's
     * handle.
     */
    private static ComponentName callGetComponentName(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "getComponentName",
                                        getComponentNameSiteType(),
                                        getComponentNameHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (ComponentName) cast sets the return type of the exact call, which must equal
            // the site type's ComponentName return, or invokeExact throws
            // WrongMethodTypeException.
            return (ComponentName) ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * One receiver parameter returning ComponentName, which equals the body handle's type once
     * findSpecial prepends the receiver.
     */
    private static MethodType getComponentNameSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class};
        return MethodType.methodType(ComponentName.class, ptypes);
    }

    /**
     * Cached in cell 4, with the same lookup and error mapping as constructorHandle.
     */
    private static MethodHandle getComponentNameHandle() {
        Linkage linkage = cells.get(4);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$getComponentName",
                                                noArgComponentNameType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(4, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgComponentNameType() {
        Class<?>[] ptypes = {};
        return MethodType.methodType(ComponentName.class, ptypes);
    }

    /**
     * Links cell 5 with receiverStringType, which toString's site also uses because both take only
     * the receiver and return String.
     */
    private static String callGetId(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                5,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "getId",
                                        receiverStringType(),
                                        getIdHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (String) cast makes the exact call type (PhoneAccountHandle)String, matching
            // receiverStringType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType receiverStringType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Cell 6 binds the getId body with noArgStringType, which toStringHandle also uses.
     */
    private static MethodHandle getIdHandle() {
        Linkage linkage = cells.get(6);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                6,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$getId",
                                                noArgStringType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(6, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgStringType() {
        Class<?>[] ptypes = {};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Cell 7; the (int) cast below makes the exact call type (PhoneAccountHandle)int, which
     * receiverIntType also provides for describeContents.
     */
    private static int callHashCode(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(7);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                7,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "hashCode",
                                        receiverIntType(),
                                        hashCodeHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType receiverIntType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class};
        return MethodType.methodType(int.class, ptypes);
    }

    /**
     * Cell 8 binds the hashCode body; noArgIntType plus the prepended receiver gives
     * (PhoneAccountHandle)int.
     */
    private static MethodHandle hashCodeHandle() {
        Linkage linkage = cells.get(8);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                8,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$hashCode",
                                                noArgIntType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(8, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgIntType() {
        Class<?>[] ptypes = {};
        return MethodType.methodType(int.class, ptypes);
    }

    /**
     * Cell 9; reuses receiverStringType, so its site has the same type as getId's but links its
     * own target.
     */
    private static String callToString(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(9);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                9,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "toString",
                                        receiverStringType(),
                                        toStringHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Cell 10 binds the toString body with the shared noArgStringType.
     */
    private static MethodHandle toStringHandle() {
        Linkage linkage = cells.get(10);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                10,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$toString",
                                                noArgStringType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(10, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 11; other is typed Object in both the call and equalsSiteType, so any argument, null
     * included, reaches the body unchanged.
     */
    private static boolean callEquals(PhoneAccountHandle instance, Object other) {
        Linkage linkage = cells.get(11);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                11,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "equals",
                                        equalsSiteType(),
                                        equalsHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            // The (boolean) cast makes the exact call type (PhoneAccountHandle, Object)boolean,
            // matching equalsSiteType.
            return (boolean)
                    ((CallSite) linkage.get()).getTarget().invokeExact(instance, other);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType equalsSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class, Object.class};
        return MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * Cell 12 binds the equals body; objectBooleanTargetType plus the receiver gives the site
     * type.
     */
    private static MethodHandle equalsHandle() {
        Linkage linkage = cells.get(12);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                12,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$equals",
                                                objectBooleanTargetType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(12, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType objectBooleanTargetType() {
        Class<?>[] ptypes = {Object.class};
        return MethodType.methodType(boolean.class, ptypes);
    }

    /**
     * Cell 13 links describeContents with the shared receiverIntType.
     */
    private static int callDescribeContents(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(13);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                13,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "describeContents",
                                        receiverIntType(),
                                        describeContentsHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Cell 14 binds the describeContents body with noArgIntType.
     */
    private static MethodHandle describeContentsHandle() {
        Linkage linkage = cells.get(14);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                14,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$describeContents",
                                                noArgIntType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(14, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Cell 15; flags stays a primitive int in the call, matching writeToParcelSiteType, so no
     * boxing occurs.
     */
    private static void callWriteToParcel(PhoneAccountHandle instance, Parcel parcel, int flags) {
        Linkage linkage = cells.get(15);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                15,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "writeToParcel",
                                        writeToParcelSiteType(),
                                        writeToParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(instance, parcel, flags);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType writeToParcelSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class, Parcel.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 16 binds the writeToParcel body; parcelIntTargetType plus the receiver gives
     * (PhoneAccountHandle, Parcel, int)void.
     */
    private static MethodHandle writeToParcelHandle() {
        Linkage linkage = cells.get(16);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                16,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$writeToParcel",
                                                parcelIntTargetType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(16, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType parcelIntTargetType() {
        Class<?>[] ptypes = {Parcel.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 17 uses the same "__constructor__" name as cell 0, but its site type
     * (PhoneAccountHandle, Parcel)void keeps the two sites apart.
     */
    private static void callParcelConstructor(PhoneAccountHandle instance, Parcel parcel) {
        Linkage linkage = cells.get(17);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                17,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        parcelConstructorSiteType(),
                                        parcelConstructorHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(instance, parcel);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType parcelConstructorSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class, Parcel.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 18; parcelTargetType selects the Parcel overload among the three $$robo$$ constructor
     * bodies.
     */
    private static MethodHandle parcelConstructorHandle() {
        Linkage linkage = cells.get(18);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                18,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$__constructor__",
                                                parcelTargetType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(18, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType parcelTargetType() {
        Class<?>[] ptypes = {Parcel.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 19; creator is typed PhoneAccountHandleCreator in both the call and the site type, so a
     * null creator passes through unchanged.
     */
    private static void callCreatorConstructor(
            PhoneAccountHandle instance, Parcel parcel, PhoneAccountHandleCreator creator) {
        Linkage linkage = cells.get(19);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                19,
                                Linkage.linkCallSite(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        creatorConstructorSiteType(),
                                        creatorConstructorHandle(),
                                        0),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(instance, parcel, creator);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static MethodType creatorConstructorSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class, Parcel.class, PhoneAccountHandleCreator.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 20; creatorConstructorTargetType selects the (Parcel, PhoneAccountHandleCreator) body.
     */
    private static MethodHandle creatorConstructorHandle() {
        Linkage linkage = cells.get(20);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                20,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                PhoneAccountHandle.class,
                                                "$$robo$$android_telecom_PhoneAccountHandle$__constructor__",
                                                creatorConstructorTargetType(),
                                                PhoneAccountHandle.class),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(20, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType creatorConstructorTargetType() {
        Class<?>[] ptypes = {Parcel.class, PhoneAccountHandleCreator.class};
        return MethodType.methodType(void.class, ptypes);
    }

    /**
     * Cell 21 uses the bootstrapInit handle and passes only lookup, name and site type, with no
     * body handle. The site's target takes the instance and returns the object stored in
     * __robo_data__.
     */
    private static Object callInitializing(PhoneAccountHandle instance) {
        Linkage linkage = cells.get(21);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                21,
                                Linkage.linkCallSite(
                                        bootstrapInitHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initializingSiteType()),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            // No cast is needed: the unconverted result keeps the exact call type
            // (PhoneAccountHandle)Object, which is what initializingSiteType declares.
            return ((CallSite) linkage.get()).getTarget().invokeExact(instance);

        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Cell 22 caches InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = cells.get(22);

        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                22,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException roe) {
                linkage = Linkage.keep(22, null, failure(roe));
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite matches the three arguments callInitializing passes
     * after the bootstrap.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] ptypes = {PhoneAccountHandle.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    // Rethrows any throwable without wrapping it, checked or not.
    private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw pass(t); no value is ever
        // returned.
        throw (T) t;
    }

    /**
     * Converts a lookup failure into the error a direct call would raise. A LinkageError cause is
     * returned as is. Otherwise NoSuchMethodException becomes NoSuchMethodError,
     * IllegalAccessException becomes IllegalAccessError, NoSuchFieldException becomes
     * NoSuchFieldError, and any other kind becomes IncompatibleClassChangeError, each keeping the
     * message.
     */
    private static LinkageError failure(ReflectiveOperationException roe) {
        if (roe.getCause() instanceof LinkageError) {
            return (LinkageError) roe.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
        if (roe instanceof IllegalAccessException) {
            error = new IllegalAccessError(roe.getMessage());
        }
        if (roe instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(roe.getMessage());
        }
        if (roe instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(roe.getMessage());
        }
        // The new error's cause is the original cause when there is one, else the exception
        // itself, so the lookup detail stays in the stack trace.
        error.initCause(roe.getCause() == null ? roe : roe.getCause());
        return error;
    }

    /**
     * One slot per call site or looked-up handle; indices 0 through 22 are each used by exactly
     * one method above. A slot stays null until first linked and then does not change, because
     * Linkage.keep only replaces null. It is declared before the static block, so it is set before
     * that block runs.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);

    static {
        try {
            // Reports to RobolectricInternals that this class is initializing; any exception it
            // throws, checked or not, is rethrown by pass without being wrapped here.
            RobolectricInternals.classInitializing(PhoneAccountHandle.class);
        } catch (Exception e) {
            throw pass(e);
        }
    }

    // Holds a linked call site or method handle for one cell, or the error raised while linking it.
    private static final class Linkage {
        /**
         * The callers above pass either a value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first thread to finish linking win. A slower thread's
         * result is dropped and it gets the stored entry back, so all callers of one slot share
         * one site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the stored error on each read, so a slot that failed to link fails the same
            // way every time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and checks that the result is a CallSite whose target type equals
         * args[2], the site type, because callers later use invokeExact on that target. Errors,
         * LinkageErrors included, pass through. Anything else, including the ClassCastException
         * and WrongMethodTypeException thrown by these checks, is wrapped in BootstrapMethodError,
         * a LinkageError that callers catch and cache.
         */
        static Object linkCallSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup, reads args[2] as
         * a Class, and passes the bootstrap's result through MethodHandles.identity of that class,
         * converting it to that type; other failures become BootstrapMethodError as in
         * linkCallSite.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> clazz = (Class<?>) args[2];
                return MethodHandles.identity(clazz).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
