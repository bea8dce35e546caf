/*
 * Runnable that reports a finished capture sequence: if the owning CameraDeviceImpl is not closed,
 * it reads the last frame number from the key of the captured pair and passes it, with the request
 * id, to the holder callback's onCaptureSequenceCompleted. The constructor and run do not run
 * their bodies directly. Each calls a CallSite built once by InvokeDynamicSupport.bootstrap, whose
 * target is the matching private $$robo$$ method. Per-instance data from
 * InvokeDynamicSupport.bootstrapInit is fetched once into __robo_data__ during construction. All
 * link results, failures included, are shared by every instance through the seven static cells of
 * Linkage.
 */
package android.hardware.camera2.impl;

import android.hardware.camera2.impl.CameraDeviceImpl.CaptureCallbackHolder;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.AbstractMap.SimpleEntry;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$10 implements Runnable, ShadowedObject {

    CameraDeviceImpl this$0;

    /**
     * The four-argument constructor sets these captured values and the run body reads them; the
     * pair's key must hold a Long frame number.
     */
    SimpleEntry val$frameNumberRequestPair;

    CaptureCallbackHolder val$holder;

    int val$requestId;

    /**
     * Object returned by the init call site, set at most once per instance by $$robo$init and
     * handed out by $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Leaves the captured fields at their defaults and only fetches the per-instance data.
     */
    public CameraDeviceImpl$10() {
        $$robo$init();
    }

    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__(CameraDeviceImpl outer, int requestId, SimpleEntry frameNumberRequestPair, CaptureCallbackHolder holder) {
    }

    private void __constructor__(CameraDeviceImpl outer, int requestId, SimpleEntry frameNumberRequestPair, CaptureCallbackHolder holder) {
		$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__(outer, requestId, frameNumberRequestPair, holder);
	}

    CameraDeviceImpl$10(CameraDeviceImpl outer, int requestId, SimpleEntry frameNumberRequestPair, CaptureCallbackHolder holder) {
        this.this$0 = outer;
        this.val$requestId = requestId;
        this.val$frameNumberRequestPair = frameNumberRequestPair;
        this.val$holder = holder;
        // The fields are assigned before this call and invokeConstructor, so both receive an
        // instance that already holds the captured values.
        $$robo$init();
        // Runs the constructor body through the cached __constructor__ call site; a failed link
        // shows up here as the stored LinkageError.
        invokeConstructor(this, outer, requestId, frameNumberRequestPair, holder);
    }

    public void run() {
        // Goes through the call site in cell 3, whose target is the private $$robo$$ run method
        // below.
        invokeRun(this);
    }

    protected void $$robo$init() {
        // The null check keeps the fetch to one per instance even if $$robo$init is called again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, cell 0 is filled with a call site built from bootstrapHandle, the name
     * __constructor__, constructorType and constructorHandle. Later calls only read the cell. If
     * another thread fills it first, keep returns that thread's entry, so all callers invoke the
     * same site.
     */
    private static void invokeConstructor(CameraDeviceImpl$10 instance, CameraDeviceImpl outer, int requestId, SimpleEntry frameNumberRequestPair, CaptureCallbackHolder holder) {
		try {
			Linkage linkage;
			while (true) {
				linkage = Linkage.cells.get(0);
				if (linkage != null)
					break;
				do {
					try {
						linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
						break;
					} catch (LinkageError linkageError) {
						// The error is stored in the cell, so every later construction rethrows it
						// from linkage.get() and does not try to link again.
						linkage = Linkage.keep(0, null, linkageError);
					}
				} while (linkage == null);
			}
			((CallSite) linkage.get()).getTarget().invokeExact(instance, outer, requestId, frameNumberRequestPair, holder);
		} catch (Throwable thrown) {
			// Rethrows whatever invokeExact raised, checked exceptions included, without wrapping
			// it.
			throw Linkage.pass(thrown);
		}
	}

    /**
     * Cell 1 caches a handle to InvokeDynamicSupport.bootstrap; a reflective failure is turned
     * into a LinkageError by Linkage.failure and cached in its place.
     */
    private static MethodHandle bootstrapHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(1);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
			// Once a cell is set, keep returns a non-null entry, so this loop finishes in one
			// pass.
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
		}
	}

    private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[] { Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
	}

    private static MethodType constructorType() {
		// The receiver comes first, then the constructor arguments; site requires the call site's
		// target type to equal this exactly.
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$10.class, CameraDeviceImpl.class, Integer.TYPE, SimpleEntry.class, CaptureCallbackHolder.class });
	}

    private static MethodHandle constructorHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				// findSpecial, with this class as caller, binds the private method without virtual
				// dispatch and adds the receiver in front of constructorImplType's parameters.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$10.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__", constructorImplType(), CameraDeviceImpl$10.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
		}
	}

    private static MethodType constructorImplType() {
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl.class, Integer.TYPE, SimpleEntry.class, CaptureCallbackHolder.class });
	}

    /**
     * Same scheme as invokeConstructor, using cell 3, runType, and the run handle from cell 4.
     */
    private static void invokeRun(CameraDeviceImpl$10 instance) {
		try {
			Linkage linkage;
			while (true) {
				linkage = Linkage.cells.get(3);
				if (linkage != null)
					break;
				do {
					try {
						linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
						break;
					} catch (LinkageError linkageError) {
						linkage = Linkage.keep(3, null, linkageError);
					}
				} while (linkage == null);
			}
			((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

    private static MethodType runType() {
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$10.class });
	}

    private static MethodHandle runHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$10.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$run", runImplType(), CameraDeviceImpl$10.class), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
		}
	}

    private static MethodType runImplType() {
		// Takes no parameters besides the receiver, which findSpecial prepends to give runType.
		return MethodType.methodType(Void.TYPE, new Class[0]);
	}

    private static Object invokeInit(CameraDeviceImpl$10 instance) {
		try {
			Linkage linkage;
			while (true) {
				linkage = Linkage.cells.get(5);
				if (linkage != null)
					break;
				do {
					try {
						// Unlike the constructor and run sites, the init site is made by the
						// three-argument bootstrapInit from cell 6 and has no target handle.
						linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
						break;
					} catch (LinkageError linkageError) {
						linkage = Linkage.keep(5, null, linkageError);
					}
				} while (linkage == null);
			}
			// The object returned here becomes __robo_data__.
			return ((CallSite) linkage.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

    private static MethodHandle initHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(6);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
		}
	}

    private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[] { Lookup.class, String.class, MethodType.class });
	}

    private static MethodType initType() {
		return MethodType.methodType(Object.class, new Class[] { CameraDeviceImpl$10.class });
	}

    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$run() {
		// When the device is closed, nothing is logged, checked or called.
		if (!this.this$0.isClosed()) {
			if (this.this$0.DEBUG) {
				Log.d(this.this$0.TAG, String.format("fire sequence complete for request %d", this.val$requestId));
			}
			// The key is cast to Long, so a key of any other type throws ClassCastException here;
			// the pair's value is never read.
			long lastFrameNumber = ((Long) this.val$frameNumberRequestPair.getKey()).longValue();
			// Frame numbers outside the int range are rejected.
			if (lastFrameNumber >= Integer.MIN_VALUE && lastFrameNumber <= Integer.MAX_VALUE) {
				// For example, key 42L and requestId 7 lead to onCaptureSequenceCompleted(device,
				// 7, 42).
				this.val$holder.getCallback().onCaptureSequenceCompleted(this.this$0, this.val$requestId, lastFrameNumber);
			} else {
				// For example, key 2147483648L fails the range check and throws
				// AssertionError("2147483648 cannot be cast to int").
				throw new AssertionError(lastFrameNumber + " cannot be cast to int");
			}
		}
	}

    // Caches linked call sites and method handles, one per cell; a linkage failure is kept and rethrown.
    private static final class Linkage {

        /**
         * Cells 0, 3 and 5 hold the constructor, run and init call sites. Cells 1, 2, 4 and 6 hold
         * the bootstrap, constructor, run and init-bootstrap handles. An entry is written once and
         * never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

        final Object value;

        /**
         * get hands out value only while this is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry written to a cell; a thread that loses the race
            // has its Linkage discarded and gets the winner's, so racing threads agree.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name, requested type, then any extra values, so args[2] is the
                // requested MethodType.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                // A site whose target type differs from the requested type is refused with
                // WrongMethodTypeException, which the catch below wraps.
                if (site.getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2) {
                    if (bootstrap.type().parameterType(0) == Lookup.class) {
                        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                    }
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Later checks override this default, so NoSuchMethodException gives
            // NoSuchMethodError, IllegalAccessException gives IllegalAccessError, and other
            // reflective exceptions stay IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // The cast to T is erased, so the exception is thrown unchanged; the RuntimeException
            // return type lets callers write throw pass(x).
            throw (T) exception;
        }
    }
}
