/*
 * Handles a click on the AM/PM control of a TimePickerClockDelegate by flipping its mIsAm flag and
 * refreshing the owner. The public constructor and onClick do not run their bodies directly. Each
 * one goes through a call site built once by Robolectric's InvokeDynamicSupport bootstrap, which
 * is handed a handle to the matching private $$robo$$ method and decides the target. Every linked
 * site and looked-up handle is stored in one of seven static Linkage cells shared by all
 * instances, so linking happens on first use and later calls reuse the result. Construction runs
 * $$robo$init before the linked constructor, so __robo_data__ is set first.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerClockDelegate$3 implements View.OnClickListener, ShadowedObject {

	/**
	 * Per-instance data returned by the init call site; being transient, default Java
	 * serialization leaves it out.
	 */
	public transient Object __robo_data__;
	/**
	 * The delegate whose mIsAm flag the click handler flips; only the one-argument constructor
	 * sets it.
	 */
	TimePickerClockDelegate owner;

	/**
	 * Empty body for the linked constructor site, because the only constructor work, storing
	 * owner, is done in the real constructor before linking.
	 */
	private void $$robo$$android_widget_TimePickerClockDelegate_3$__constructor__(TimePickerClockDelegate delegate) {
		return;
	}

	/**
	 * Body reached through the onClick call site. Focus is requested on the clicked view first.
	 * Then mIsAm is flipped before updateAmPmControl and onTimeChanged run, so both run with the
	 * new value already set. For example, a click while mIsAm is true leaves it false, then
	 * refreshes the control and reports the change once.
	 */
	private final void $$robo$$android_widget_TimePickerClockDelegate_3$onClick(View button) {
		button.requestFocus();
		owner.mIsAm = !owner.mIsAm;
		owner.updateAmPmControl();
		owner.onTimeChanged();
		return;
	}

	/**
	 * Calls the empty $$robo$$ constructor body; the handle passed to the bootstrap points at that
	 * method, not at this one.
	 */
	private void __constructor__(TimePickerClockDelegate delegate) {
		$$robo$$android_widget_TimePickerClockDelegate_3$__constructor__(delegate);
	}

	/**
	 * owner is assigned before $$robo$init and the linked constructor, so the data init and
	 * whatever target the bootstrap chose already see the owning delegate.
	 */
	TimePickerClockDelegate$3(TimePickerClockDelegate delegate) {
		owner = delegate;
		$$robo$init();
		TimePickerClockDelegate$3.linkConstructor(this,delegate);
	}

	/**
	 * Routes the click through call site cell 3; any throwable from the target leaves unchanged
	 * through Linkage.pass.
	 */
	public void onClick(View view) {
		TimePickerClockDelegate$3.linkOnClick(this,view);
	}

	/**
	 * Leaves owner null; only the per-instance data is set up.
	 */
	public TimePickerClockDelegate$3() {
		$$robo$init();
	}

	/**
	 * Runs the init site only while __robo_data__ is null, so repeated calls keep the first value.
	 */
	protected void $$robo$init() {
		if(__robo_data__ == null) {
			__robo_data__ = TimePickerClockDelegate$3.initializeData(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Links the constructor site on first use. site() calls the bootstrap with the lookup, the
	 * name "__constructor__", the type (TimePickerClockDelegate$3, TimePickerClockDelegate)void,
	 * the private body handle and 0. A LinkageError is stored in cell 0, so every later
	 * construction rethrows that same error instead of linking again.
	 */
	private static void linkConstructor(TimePickerClockDelegate$3 instance,TimePickerClockDelegate delegate) {
		Linkage linked;
		linked = Linkage.cells.get(0);
		if(linked == null) {
			try {
				linked = Linkage.keep(0,Linkage.site(TimePickerClockDelegate$3.bootstrapHandle(),MethodHandles.lookup(),"__constructor__",TimePickerClockDelegate$3.constructorType(),TimePickerClockDelegate$3.constructorHandle(),0),null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(0,null,error);
			}
		}
		// invokeExact needs the target type to match the arguments exactly; site() has already
		// checked it against constructorType.
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance,delegate);
		}
		catch(Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1. A lookup failure is
	 * converted by failure() into a LinkageError and cached, so get() rethrows it on each later
	 * call.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked;
		linked = Linkage.cells.get(1);
		if(linked == null) {
			try {
				linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",TimePickerClockDelegate$3.bootstrapType()),null);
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
		return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$3.class, TimePickerClockDelegate.class});
	}

	/**
	 * findSpecial with this class as caller gives a handle to the private body with the receiver
	 * added first. constructorTargetType (TimePickerClockDelegate)void thus becomes
	 * (TimePickerClockDelegate$3, TimePickerClockDelegate)void, the same as constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked;
		linked = Linkage.cells.get(2);
		if(linked == null) {
			try {
				linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(TimePickerClockDelegate$3.class,"$$robo$$android_widget_TimePickerClockDelegate_3$__constructor__",TimePickerClockDelegate$3.constructorTargetType(),TimePickerClockDelegate$3.class),null);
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
	 * Links the same way as linkConstructor, using cells 3 and 4 and the type
	 * (TimePickerClockDelegate$3, View)void.
	 */
	private static void linkOnClick(TimePickerClockDelegate$3 instance,View view) {
		Linkage linked;
		linked = Linkage.cells.get(3);
		if(linked == null) {
			try {
				linked = Linkage.keep(3,Linkage.site(TimePickerClockDelegate$3.bootstrapHandle(),MethodHandles.lookup(),"onClick",TimePickerClockDelegate$3.onClickType(),TimePickerClockDelegate$3.onClickHandle(),0),null);
			}
			catch(LinkageError error) {
				linked = Linkage.keep(3,null,error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance,view);
		}
		catch(Throwable thrown) {
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType onClickType() {
		return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$3.class, View.class});
	}

	private static MethodHandle onClickHandle() {
		Linkage linked;
		linked = Linkage.cells.get(4);
		if(linked == null) {
			try {
				linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(TimePickerClockDelegate$3.class,"$$robo$$android_widget_TimePickerClockDelegate_3$onClick",TimePickerClockDelegate$3.onClickTargetType(),TimePickerClockDelegate$3.class),null);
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

	private static MethodType onClickTargetType() {
		return MethodType.methodType(void.class,new Class<?>[]{View.class});
	}

	/**
	 * Builds the init site with bootstrapInit, which takes only lookup, name and type, so no body
	 * handle is passed. The site's target maps the instance to the value stored in __robo_data__.
	 */
	private static Object initializeData(TimePickerClockDelegate$3 instance) {
		Linkage linked;
		linked = Linkage.cells.get(5);
		if(linked == null) {
			try {
				linked = Linkage.keep(5,Linkage.site(TimePickerClockDelegate$3.initBootstrapHandle(),MethodHandles.lookup(),"initializing",TimePickerClockDelegate$3.initType()),null);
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
				linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",TimePickerClockDelegate$3.initBootstrapType()),null);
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
		return MethodType.methodType(Object.class,new Class<?>[]{TimePickerClockDelegate$3.class});
	}

	// Caches each linked call site or handle, or the error raised while linking it.
	private static final class Linkage {

		/**
		 * One cell per linked item, indexed 0 to 6 by the methods above; the array is static, so
		 * all instances share the links.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell,Object value,LinkageError error) {
			// compareAndSet from null lets only the first writer fill a cell. A thread that loses
			// a race reads and uses the winner's value, so every caller sees one result per cell.
			Linkage.cells.compareAndSet(cell,null,new Linkage(value,error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored linking error on every call instead of returning null.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the requested MethodType. Any non-Error throwable, including the
		 * ClassCastException or WrongMethodTypeException thrown here, becomes a
		 * BootstrapMethodError, which callers catch as a LinkageError and cache. Other Errors pass
		 * through uncached.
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
		 * Maps a reflective lookup failure to the matching error. For example,
		 * NoSuchMethodException becomes NoSuchMethodError with the same message and the exception
		 * as cause. A cause that is already a LinkageError is returned as is, and other types fall
		 * back to IncompatibleClassChangeError.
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
			// The return value is never produced; callers write throw Linkage.pass(thrown) only so
			// the compiler treats the catch block as ending there.
			throw (T) thrown;
		}
	}
}
