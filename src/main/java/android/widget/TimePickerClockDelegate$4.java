/*
 * Reacts to a value change in a NumberPicker of a TimePickerClockDelegate by updating input state
 * and flipping its mIsAm flag. The public constructor and onValueChange reach their bodies only
 * through call sites built once by Robolectric's InvokeDynamicSupport bootstrap, which receives a
 * handle to the matching private $$robo$$ method. Linked sites, looked-up handles and linking
 * errors live in seven static Linkage cells shared by all instances, so the first call links and
 * later calls reuse the result. The constructor sets owner, then runs $$robo$init to fill
 * __robo_data__, then calls the linked constructor.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerClockDelegate$4 implements NumberPicker.OnValueChangeListener, ShadowedObject {

	/**
	 * Per-instance data from the init call site, set once by $$robo$init; it is transient, so
	 * default Java serialization skips it.
	 */
	public transient Object __robo_data__;
	/**
	 * Delegate whose state the listener changes; it stays null after the no-argument constructor.
	 */
	TimePickerClockDelegate owner;

	/**
	 * Empty target body, because storing owner already happens in the constructor before linking.
	 */
	private void $$robo$$android_widget_TimePickerClockDelegate_4$__constructor__(TimePickerClockDelegate delegate) {
		return;
	}

	/**
	 * Body reached through the onValueChange site. It never reads oldVal or newVal, and each call
	 * flips mIsAm once. So a change from 3 to 4 followed by one from 4 to 5 leaves the flag where
	 * it started. updateInputState and the focus request run before the flip; updateAmPmControl
	 * and onTimeChanged run after it.
	 */
	private final void $$robo$$android_widget_TimePickerClockDelegate_4$onValueChange(NumberPicker picker,int oldVal,int newVal) {
		owner.updateInputState();
		picker.requestFocus();
		owner.mIsAm = !owner.mIsAm;
		owner.updateAmPmControl();
		owner.onTimeChanged();
		return;
	}

	private void __constructor__(TimePickerClockDelegate delegate) {
		$$robo$$android_widget_TimePickerClockDelegate_4$__constructor__(delegate);
	}

	/**
	 * owner is set before $$robo$init and linking so both see the delegate. Once linking has
	 * failed, the linked call rethrows the cached LinkageError on every construction.
	 */
	TimePickerClockDelegate$4(TimePickerClockDelegate delegate) {
		owner = delegate;
		$$robo$init();
		TimePickerClockDelegate$4.linkConstructor(this,delegate);
	}

	/**
	 * Passes the picker and both ints unchanged to call site cell 3. The ints stay primitive, so
	 * invokeExact matches (TimePickerClockDelegate$4, NumberPicker, int, int)void.
	 */
	public void onValueChange(NumberPicker picker,int oldVal,int newVal) {
		TimePickerClockDelegate$4.linkOnValueChange(this,picker,oldVal,newVal);
	}

	public TimePickerClockDelegate$4() {
		$$robo$init();
	}

	/**
	 * Fills __robo_data__ only while it is null, so repeated calls keep the first result.
	 */
	protected void $$robo$init() {
		if(__robo_data__ == null) {
			__robo_data__ = TimePickerClockDelegate$4.initializeData(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Links cell 0 on first use by calling the bootstrap from cell 1 with the lookup,
	 * "__constructor__", constructorType, the body handle from cell 2 and 0. site() turns
	 * non-Error bootstrap failures into BootstrapMethodError, so those are caught here as
	 * LinkageError and cached too.
	 */
	private static void linkConstructor(TimePickerClockDelegate$4 instance,TimePickerClockDelegate delegate) {
		Linkage linked;
		linked = Linkage.cells.get(0);
		if(linked == null) {
			try {
				linked = Linkage.keep(0,Linkage.site(TimePickerClockDelegate$4.bootstrapHandle(),MethodHandles.lookup(),"__constructor__",TimePickerClockDelegate$4.constructorType(),TimePickerClockDelegate$4.constructorHandle(),0),null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(0,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance,delegate);
		}
		catch(Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, whose five parameters match
	 * bootstrapType; both linked methods share it.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked;
		linked = Linkage.cells.get(1);
		if(linked == null) {
			try {
				linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",TimePickerClockDelegate$4.bootstrapType()),null);
			}
			catch(ReflectiveOperationException error) {
				linked = Linkage.keep(1,null,Linkage.failure(error));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(1,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$4.class, TimePickerClockDelegate.class});
	}

	/**
	 * findSpecial adds the receiver as the first parameter: (TimePickerClockDelegate)void becomes
	 * (TimePickerClockDelegate$4, TimePickerClockDelegate)void, matching constructorType for
	 * site()'s type check.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked;
		linked = Linkage.cells.get(2);
		if(linked == null) {
			try {
				linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(TimePickerClockDelegate$4.class,"$$robo$$android_widget_TimePickerClockDelegate_4$__constructor__",TimePickerClockDelegate$4.constructorTargetType(),TimePickerClockDelegate$4.class),null);
			}
			catch(ReflectiveOperationException error) {
				linked = Linkage.keep(2,null,Linkage.failure(error));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(2,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType constructorTargetType() {
		return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate.class});
	}

	/**
	 * Cells 3 and 4 link this listener method the same way linkConstructor links the constructor.
	 */
	private static void linkOnValueChange(TimePickerClockDelegate$4 instance,NumberPicker picker,int oldVal,int newVal) {
		Linkage linked;
		linked = Linkage.cells.get(3);
		if(linked == null) {
			try {
				linked = Linkage.keep(3,Linkage.site(TimePickerClockDelegate$4.bootstrapHandle(),MethodHandles.lookup(),"onValueChange",TimePickerClockDelegate$4.onValueChangeType(),TimePickerClockDelegate$4.onValueChangeHandle(),0),null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(3,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance,picker,oldVal,newVal);
		}
		catch(Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType onValueChangeType() {
		return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$4.class, NumberPicker.class, int.class, int.class});
	}

	/**
	 * Resolves the private body with the receiver added: (NumberPicker, int, int)void becomes
	 * (TimePickerClockDelegate$4, NumberPicker, int, int)void, the type onValueChangeType
	 * requests.
	 */
	private static MethodHandle onValueChangeHandle() {
		Linkage linked;
		linked = Linkage.cells.get(4);
		if(linked == null) {
			try {
				linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(TimePickerClockDelegate$4.class,"$$robo$$android_widget_TimePickerClockDelegate_4$onValueChange",TimePickerClockDelegate$4.onValueChangeTargetType(),TimePickerClockDelegate$4.class),null);
			}
			catch(ReflectiveOperationException error) {
				linked = Linkage.keep(4,null,Linkage.failure(error));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(4,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType onValueChangeTargetType() {
		return MethodType.methodType(void.class,new Class<?>[]{NumberPicker.class, int.class, int.class});
	}

	/**
	 * Uses cells 5 and 6. bootstrapInit takes only lookup, name and type, so no body handle or int
	 * is passed, and the target returns the Object stored in __robo_data__.
	 */
	private static Object initializeData(TimePickerClockDelegate$4 instance) {
		Linkage linked;
		linked = Linkage.cells.get(5);
		if(linked == null) {
			try {
				linked = Linkage.keep(5,Linkage.site(TimePickerClockDelegate$4.initBootstrapHandle(),MethodHandles.lookup(),"initializing",TimePickerClockDelegate$4.initType()),null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(5,null,error);
			}
		}
		try {
			return ((CallSite)linked.get()).getTarget().invokeExact(instance);
		}
		catch(Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		Linkage linked;
		linked = Linkage.cells.get(6);
		if(linked == null) {
			try {
				linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",TimePickerClockDelegate$4.initBootstrapType()),null);
			}
			catch(ReflectiveOperationException error) {
				linked = Linkage.keep(6,null,Linkage.failure(error));
			}
			catch(LinkageError error) {
				linked = Linkage.keep(6,null,error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType initType() {
		return MethodType.methodType(Object.class,new Class<?>[]{TimePickerClockDelegate$4.class});
	}

	// Caches each linked call site or handle, or the error raised while linking it.
	private static final class Linkage {

		/**
		 * Seven cells, indices 0 to 6, one per linked item; the array is static, so every instance
		 * shares it.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell,Object value,LinkageError error) {
			// Only the first compareAndSet from null stores its value. A thread that loses a race
			// returns the stored winner, so all callers agree on one result per cell.
			Linkage.cells.compareAndSet(cell,null,new Linkage(value,error));
			return cells.get(cell);
		}

		/**
		 * A cached error is thrown again on each call, so a failed link never hands null to
		 * callers.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
		 * requested type. Any non-Error failure, including those two checks, is wrapped in
		 * BootstrapMethodError, a LinkageError the callers cache.
		 */
		static Object site(MethodHandle bootstrap,Object ... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if(!CallSite.class.isInstance(made)) {
					throw new ClassCastException();
				}
				if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch(Error error) {
				throw error;
			}
			catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap,Object ... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch(Error error) {
				throw error;
			}
			catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Turns a lookup failure into the error of matching kind; for example,
		 * IllegalAccessException becomes IllegalAccessError, keeping the message and cause. A
		 * cause that is already a LinkageError is returned directly, and unmatched types become
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if((thrown.getCause() instanceof LinkageError)) {
				return (LinkageError)thrown.getCause();
			}
			error = new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if(thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if(thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
			return error;
		}

		// Rethrows any throwable without the compiler requiring it to be declared.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Never returns; the RuntimeException return type exists so callers can write throw
			// Linkage.pass(thrown) and end the catch block.
			throw (T) thrown;
		}
	}
}
