/*
 * Runnable that reports an aborted capture sequence: if the owning CameraDeviceImpl is not closed,
 * it checks that the captured last frame number fits in an int and then calls
 * onCaptureSequenceAborted on the holder's callback with the request id. The frame number is
 * checked but not passed on. Construction and run both go through call sites that
 * InvokeDynamicSupport bootstraps once and that this file's own Linkage table caches. Their
 * targets are the private $$robo$$ methods, and __robo_data__ is filled once from an init call
 * site while the object is built.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$9 implements Runnable, ShadowedObject {

    CameraDeviceImpl this$0;

    CaptureCallbackHolder val$holder;

    /**
     * Only range-checked by the run body; onCaptureSequenceAborted does not receive it.
     */
    long val$lastFrameNumber;

    int val$requestId;

    /**
     * Set once by $$robo$init from the init call site and returned by $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Only fetches the per-instance data; the captured fields keep their default values.
     */
    public CameraDeviceImpl$9() {
        $$robo$init();
    }

    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_9$__constructor__(CameraDeviceImpl outer, int requestId, long lastFrameNumber, CaptureCallbackHolder holder) {
    }

    private void __constructor__(CameraDeviceImpl outer, int requestId, long lastFrameNumber, CaptureCallbackHolder holder) {
		$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_9$__constructor__(outer, requestId, lastFrameNumber, holder);
	}

    CameraDeviceImpl$9(CameraDeviceImpl outer, int requestId, long lastFrameNumber, CaptureCallbackHolder holder) {
        this.this$0 = outer;
        this.val$requestId = requestId;
        this.val$lastFrameNumber = lastFrameNumber;
        this.val$holder = holder;
        // The captured fields are already set when the init and constructor call sites receive
        // this instance.
        $$robo$init();
        // The constructor site is linked on first construction and reused after that; a cached
        // link failure is rethrown here.
        invokeConstructor(this, outer, requestId, lastFrameNumber, holder);
    }

    public void run() {
        // Dispatches through cell 3 to the private $$robo$$ run method.
        invokeRun(this);
    }

    protected void $$robo$init() {
        // Skips the fetch when data is already present, so repeated calls keep the first object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is filled on first use with the site that bootstrapHandle returns for
     * __constructor__, typed by constructorType, with constructorHandle as target. When two
     * threads race, keep stores only the first result and returns it to both.
     */
    private static void invokeConstructor(CameraDeviceImpl$9 instance, CameraDeviceImpl outer, int requestId, long lastFrameNumber, CaptureCallbackHolder holder) {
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
						// A LinkageError is cached like a success; the do-while then ends because
						// keep returns the filled cell, and get() throws the error.
						linkage = Linkage.keep(0, null, linkageError);
					}
				} while (linkage == null);
			}
			((CallSite) linkage.get()).getTarget().invokeExact(instance, outer, requestId, lastFrameNumber, holder);
		} catch (Throwable thrown) {
			// Throws the original Throwable unchanged rather than wrapping it.
			throw Linkage.pass(thrown);
		}
	}

    /**
     * Caches the InvokeDynamicSupport.bootstrap handle in cell 1; a lookup failure is cached as a
     * LinkageError and rethrown on every later call.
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
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
		}
	}

    private static MethodType bootstrapType() {
		// Lookup, name, requested type, target handle and an int, in the order site passes them.
		return MethodType.methodType(CallSite.class, new Class[] { Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
	}

    private static MethodType constructorType() {
		// site checks the call site's target against this type exactly, so it has to list the
		// receiver and then the constructor's parameters, long included.
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$9.class, CameraDeviceImpl.class, Integer.TYPE, Long.TYPE, CaptureCallbackHolder.class });
	}

    private static MethodHandle constructorHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(2);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				// findSpecial with this class as caller reaches the private method directly; the
				// handle's type is the receiver followed by constructorImplType's parameters.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$9.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_9$__constructor__", constructorImplType(), CameraDeviceImpl$9.class), null);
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
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl.class, Integer.TYPE, Long.TYPE, CaptureCallbackHolder.class });
	}

    /**
     * Same lazy link as invokeConstructor, for the run site in cell 3 with its target taken from
     * cell 4.
     */
    private static void invokeRun(CameraDeviceImpl$9 instance) {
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
		return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$9.class });
	}

    private static MethodHandle runHandle() {
		while (true) {
			Linkage linkage = Linkage.cells.get(4);
			if (linkage != null) {
				return (MethodHandle) linkage.get();
			}
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$9.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_9$run", runImplType(), CameraDeviceImpl$9.class), null);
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
		// Empty list: the receiver that findSpecial adds is the only parameter, which gives
		// runType.
		return MethodType.methodType(Void.TYPE, new Class[0]);
	}

    private static Object invokeInit(CameraDeviceImpl$9 instance) {
		try {
			Linkage linkage;
			while (true) {
				linkage = Linkage.cells.get(5);
				if (linkage != null)
					break;
				do {
					try {
						// The init site is bootstrapped by bootstrapInit from cell 6, with only
						// lookup, name and type and no target handle.
						linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
						break;
					} catch (LinkageError linkageError) {
						linkage = Linkage.keep(5, null, linkageError);
					}
				} while (linkage == null);
			}
			// Returns the per-instance object that $$robo$init stores.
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
		return MethodType.methodType(Object.class, new Class[] { CameraDeviceImpl$9.class });
	}

    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_9$run() {
		// If the device is closed, the callback is skipped and no range check happens.
		if (!this.this$0.isClosed()) {
			if (this.this$0.DEBUG) {
				Log.d(this.this$0.TAG, String.format("early trigger sequence complete for request %d", this.val$requestId));
			}
			// Frame numbers outside the int range are rejected.
			if (this.val$lastFrameNumber >= Integer.MIN_VALUE && this.val$lastFrameNumber <= Integer.MAX_VALUE) {
				// For example, requestId 7 with frame number 42 leads to
				// onCaptureSequenceAborted(device, 7).
				this.val$holder.getCallback().onCaptureSequenceAborted(this.this$0, this.val$requestId);
			} else {
				// For example, a frame number of -2147483649 is below Integer.MIN_VALUE and gives
				// AssertionError("-2147483649 cannot be cast to int").
				throw new AssertionError(this.val$lastFrameNumber + " cannot be cast to int");
			}
		}
	}

    // Caches linked call sites and method handles, one per cell; a linkage failure is kept and rethrown.
    private static final class Linkage {

        /**
         * This table is separate from the one in CameraDeviceImpl$10 and uses the same layout:
         * cells 0, 3 and 5 hold call sites, cells 1, 2, 4 and 6 hold method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry for a cell is installed; later writers get that entry back, so
            // a cell never changes once set.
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
                // The bootstrap receives lookup, name and type first, so args[2] is the requested
                // MethodType compared below.
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) made;
                // A target whose type does not equal the requested type is refused, so invokeExact
                // never sees a mismatched signature.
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
            // If the reflective exception already wraps a LinkageError, that error is used
            // directly.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback; access, missing-method and
            // missing-field exceptions replace it with IllegalAccessError, NoSuchMethodError and
            // NoSuchFieldError.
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
            // The inner cause is kept when present; otherwise the reflective exception itself
            // becomes the cause.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // Generic erasure makes the cast a no-op, so even checked exceptions leave undeclared;
            // callers write throw pass(x) so the compiler sees the path end.
            throw (T) exception;
        }
    }
}
