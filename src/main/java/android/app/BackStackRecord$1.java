/*
 * Routes a fragment transition's pre-draw callback and its constructor through call sites that
 * Robolectric's InvokeDynamicSupport bootstraps, so the real work runs in the private `$$robo$$`
 * methods. The constructor stores the transition inputs in fields, then links and invokes the
 * constructor call site. When the container's view tree is about to draw, onPreDraw links the
 * onPreDraw call site and runs the body. The body unregisters the listener, fixes the targets of
 * the shared-element and enter transitions, and sets their epicenters. Each linked call site or
 * handle is cached in one of seven shared Linkage cells, along with any error raised while linking
 * it.
 */
package android.app;

import android.transition.Transition;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BackStackRecord$1 implements ViewTreeObserver.OnPreDrawListener,ShadowedObject {


	 /**
	  * These fields hold the transition inputs the constructor receives, so the pre-draw body can
	  * use them after the constructor has returned.
	  */
	 ArrayList enteringViews;

	 Transition enterTransition;

	 Fragment outFragment;

	 ArrayList sharedElementTargets;

	 boolean isBack;

	 BackStackRecord.TransitionState state;

	 Transition sharedElementTransition;

	 Transition overallTransition;

	 Fragment inFragment;

	 ArrayList hiddenFragmentViews;

	 View container;

	 BackStackRecord backStackRecord;

	/**
	 * The linked constructor call site reaches this method with all twelve constructor arguments,
	 * but it does nothing with them because the constructor has already assigned the fields.
	 */
	private void $$robo$$android_app_BackStackRecord_1$__constructor__(BackStackRecord record, View container, ArrayList hiddenFragmentViews, Fragment inFragment, Transition overallTransition, Transition sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList enteringViews){
	}

	@Override
	public boolean onPreDraw(){
		return invokeOnPreDraw(this);
	}

	private final boolean $$robo$$android_app_BackStackRecord_1$onPreDraw(){
		// Unregistering first makes the body run only once for this registration, even though the
		// view tree keeps drawing afterwards.
		container.getViewTreeObserver().removeOnPreDrawListener(this);
		backStackRecord.excludeHiddenFragments(hiddenFragmentViews, inFragment.mContainerId, overallTransition);
		// namedViews stays null when there is no shared-element transition, and the
		// enter-transition step below checks for that.
		ArrayMap<String,View> namedViews = null;
		if(sharedElementTransition != null){
			namedViews = backStackRecord.mapSharedElementsIn(state, isBack, inFragment);
			// Old targets are removed from the transition before the list is rebuilt, so views
			// mapped earlier do not stay targeted.
			BackStackRecord.removeTargets(sharedElementTransition, sharedElementTargets);
			sharedElementTargets.clear();
			// With no mapped views, the placeholder view keeps the target list from being empty,
			// since a Transition with no targets applies to every view.
			if(namedViews.isEmpty()){
				sharedElementTargets.add(state.nonExistentView);
			}
			else{
				sharedElementTargets.addAll(namedViews.values());
			}
			BackStackRecord.addTargets(sharedElementTransition, sharedElementTargets);
			// Both calls need the final namedViews map, so they run only after the targets are in
			// place.
			backStackRecord.setEpicenterIn(namedViews, state);
			backStackRecord.callSharedElementEnd(state, inFragment, outFragment, isBack, namedViews);
		}

		if(enterTransition != null){
			View view = inFragment.getView();
			if(view != null){
				// Collects the entering fragment's views into enteringViews, which is the list
				// handed to the enter transition.
				view.captureTransitioningViews(enteringViews);
				if(namedViews != null){
					// Shared elements are animated by the shared-element transition, so they are
					// removed here to keep the enter transition from also targeting them.
					enteringViews.removeAll(namedViews.values());
				}
				BackStackRecord.addTargets(enterTransition, enteringViews);
			}
			// The epicenter is set even when the fragment has no view yet.
			backStackRecord.setSharedElementEpicenter(enterTransition, state);
		}
		// Returning true lets the current draw go ahead.
		return true;
	}

	/**
	 * Forwards the constructor arguments unchanged to the `$$robo$$` constructor method.
	 */
	private void __constructor__(BackStackRecord record, View container, ArrayList hiddenFragmentViews, Fragment inFragment, Transition overallTransition, Transition sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList enteringViews){
		$$robo$$android_app_BackStackRecord_1$__constructor__( record, container, hiddenFragmentViews, inFragment, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);
	}

	/**
	 * The fields are assigned before `$$robo$init` and the call-site constructor run, so they are
	 * already set whatever the linked target does.
	 */
	BackStackRecord$1(BackStackRecord record, View container, ArrayList hiddenFragmentViews, Fragment inFragment, Transition overallTransition, Transition sharedElementTransition, BackStackRecord.TransitionState state, boolean isBack, ArrayList sharedElementTargets, Fragment outFragment, Transition enterTransition, ArrayList enteringViews){
		this.backStackRecord = record;
		this.container = container;
		this.hiddenFragmentViews = hiddenFragmentViews;
		this.inFragment = inFragment;
		this.overallTransition = overallTransition;
		this.sharedElementTransition = sharedElementTransition;
		this.state = state;
		this.isBack = isBack;
		this.sharedElementTargets = sharedElementTargets;
		this.outFragment = outFragment;
		this.enterTransition = enterTransition;
		this.enteringViews = enteringViews;
		$$robo$init();
		invokeConstructor(this, record, container, hiddenFragmentViews, inFragment, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);
	}

	/**
	 * This constructor leaves every captured field null or false, and only sets up the
	 * per-instance data.
	 */
	public BackStackRecord$1(){
		$$robo$init();
	}

	/**
	 * This per-instance data comes from initializeData and is transient, so serialization does not
	 * carry it.
	 */
	public transient Object __robo_data__;

	protected void $$robo$init(){
		// The null check means initializeData runs at most once for each instance, even though
		// both constructors call this method.
		if(__robo_data__ == null){
			__robo_data__ = initializeData(this);
		}
	}

	public Object $$robo$getData(){
		return __robo_data__;
	}

	private static void invokeConstructor(BackStackRecord$1 instance,BackStackRecord record,View container,ArrayList hiddenFragmentViews,Fragment inFragment,Transition overallTransition,Transition sharedElementTransition,BackStackRecord.TransitionState state,boolean isBack,ArrayList sharedElementTargets,Fragment outFragment,Transition enterTransition,ArrayList enteringViews){
		// Cell 0 holds the constructor call site, which is linked on first use.
		Linkage linked = Linkage.cells.get(0);
		if(linked == null){
			try{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			}
			catch(LinkageError error){
				// A linking error is cached, so every later call rethrows that same error from
				// get() without trying to link again.
				linked = Linkage.keep(0, null, error);
			}
		}

		try{
			((CallSite)linked.get()).getTarget().invokeExact(instance, record, container, hiddenFragmentViews, inFragment, overallTransition, sharedElementTransition, state, isBack, sharedElementTargets, outFragment, enterTransition, enteringViews);
		}
		catch(Throwable thrown){
			// pass rethrows the throwable unchanged, so checked exceptions thrown by the target
			// reach the caller unwrapped.
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle(){
		Linkage linked = Linkage.cells.get(1);
		if(linked == null){
			try{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch(ReflectiveOperationException error){
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch(LinkageError error){
				linked = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType(){
		// The parameters are the lookup, the name, the call type, the implementation handle and an
		// int, matching the five bootstrap arguments passed to Linkage.site.
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType(){
		// The instance comes first, followed by the twelve constructor arguments, and the order
		// must match the argument types of invokeExact exactly.
		Class[] parameters = new Class[]{BackStackRecord$1.class, BackStackRecord.class, View.class, ArrayList.class, Fragment.class, Transition.class, Transition.class, BackStackRecord.TransitionState.class, Boolean.TYPE, ArrayList.class, Fragment.class, Transition.class, ArrayList.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static MethodHandle constructorHandle(){
		Linkage linked = Linkage.cells.get(2);
		if(linked == null){
			try{
				// findSpecial with this class as the caller can reach the private `$$robo$$`
				// constructor method, and it adds the receiver as the first parameter.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BackStackRecord$1.class, "$$robo$$android_app_BackStackRecord_1$__constructor__", constructorImplType(), BackStackRecord$1.class), null);
			}
			catch(ReflectiveOperationException error){
				linked = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch(LinkageError error){
				linked = Linkage.keep(2, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType constructorImplType(){
		// This type has no receiver because findSpecial adds one, which gives the
		// thirteen-parameter constructorType that site checks.
		Class[] parameters = new Class[]{BackStackRecord.class, View.class, ArrayList.class, Fragment.class, Transition.class, Transition.class, BackStackRecord.TransitionState.class, Boolean.TYPE, ArrayList.class, Fragment.class, Transition.class, ArrayList.class};
		return MethodType.methodType(Void.TYPE, parameters);
	}

	private static boolean invokeOnPreDraw(BackStackRecord$1 instance){
		// Cell 3 holds the onPreDraw call site, and cell 4 holds the handle to its body.
		Linkage linked = Linkage.cells.get(3);
		if(linked == null){
			try{
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawType(), onPreDrawHandle(), 0), null);
			}
			catch(LinkageError error){
				linked = Linkage.keep(3, null, error);
			}
		}

		try{
			// The boolean cast makes the return type part of the exact call signature, which
			// invokeExact requires.
			return (boolean)((CallSite)linked.get()).getTarget().invokeExact(instance);
		}
		catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType onPreDrawType(){
		Class[] parameters = new Class[]{BackStackRecord$1.class};
		return MethodType.methodType(Boolean.TYPE, parameters);
	}

	private static MethodHandle onPreDrawHandle(){
		Linkage linked = Linkage.cells.get(4);
		if(linked == null){
			try{
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BackStackRecord$1.class, "$$robo$$android_app_BackStackRecord_1$onPreDraw", onPreDrawImplType(), BackStackRecord$1.class), null);
			}
			catch(ReflectiveOperationException error){
				linked = Linkage.keep(4, null, Linkage.failure(error));
			}
			catch(LinkageError error){
				linked = Linkage.keep(4, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType onPreDrawImplType(){
		// The empty parameter list becomes (BackStackRecord$1)boolean once findSpecial adds the
		// receiver, which equals onPreDrawType.
		return MethodType.methodType(Boolean.TYPE);
	}

	private static Object initializeData(BackStackRecord$1 instance){
		// Cell 5 holds the data-initialization call site, which is built by the three-argument
		// bootstrapInit held in cell 6.
		Linkage linked = Linkage.cells.get(5);
		if(linked == null){
			try{
				linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			}
			catch(LinkageError error){
				linked = Linkage.keep(5, null, error);
			}
		}

		try{
			return ((CallSite)linked.get()).getTarget().invokeExact(instance);
		}
		catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle initHandle(){
		Linkage linked = Linkage.cells.get(6);
		if(linked == null){
			try{
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			}
			catch(ReflectiveOperationException error){
				linked = Linkage.keep(6, null, Linkage.failure(error));
			}
			catch(LinkageError error){
				linked = Linkage.keep(6, null, error);
			}
		}

		return (MethodHandle)linked.get();
	}

	private static MethodType initBootstrapType(){
		Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType(){
		Class[] parameters = new Class[]{BackStackRecord$1.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each lazily linked call site or method handle, or the error raised while linking it.
	private static final class Linkage {

	    /**
	     * The seven cells hold 0 the constructor site, 1 the bootstrap handle, 2 the constructor
	     * body, 3 the onPreDraw site, 4 the onPreDraw body, 5 the init site and 6 the
	     * bootstrapInit handle.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

	    final LinkageError error;

	    final Object value;

	    Linkage(Object value, LinkageError error){
	        this.value = value;
	        this.error = error;
	    }

	    static Linkage keep(int cell, Object value, LinkageError error){
	        // If two threads link the same cell, compareAndSet keeps the first result, and the
	        // other thread drops its own and returns the stored one.
	        cells.compareAndSet(cell, null, new Linkage(value, error));
	        return cells.get(cell);
	    }

	    Object get(){
	        if(this.error != null){
	            throw this.error;
	        }
	        else{
	            return this.value;
	        }
	    }

	    // Runs the bootstrap method and checks that the call site matches the requested type.
	    static Object site(MethodHandle bootstrap, Object... arguments){
	        try{
	            Object made = bootstrap.invokeWithArguments(arguments);
	            if(!(made instanceof CallSite)){
	                throw new ClassCastException();
	            }
	            else if(!(((CallSite)made).getTarget().type().equals(arguments[2]))){
	                throw new WrongMethodTypeException();
	            }
	            else{
	                return made;
	            }
	        }
	        catch(Error error){
	            throw error;
	        }
	        catch(Throwable thrown){
	            throw new BootstrapMethodError(thrown);
	        }
	    }

	    static Object constant(MethodHandle bootstrap, Object... arguments){
	        try{
	            // This only accepts a bootstrap with at least two parameters whose first is a
	            // Lookup, and it converts the result through an identity handle typed by the class
	            // in arguments[2].
	            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class){
	                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
	            }
	            else{
	                throw new BootstrapMethodError();
	            }
	        }
	        catch(Error error){
	            throw error;
	        }
	        catch(Throwable thrown){
	            throw new BootstrapMethodError(thrown);
	        }
	    }

	    /**
	     * Turns a reflective exception into the matching linkage error, which is
	     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, or
	     * IncompatibleClassChangeError otherwise, unless its cause is already a LinkageError.
	     */
	    static LinkageError failure(ReflectiveOperationException thrown){
	        if(thrown.getCause() instanceof LinkageError){
	            return (LinkageError)thrown.getCause();
	        }
	        else{
	            java.lang.IncompatibleClassChangeError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
	            if(thrown instanceof IllegalAccessException){
	                error = new java.lang.IllegalAccessError(thrown.getMessage());
	            }

	            if(thrown instanceof NoSuchMethodException){
	                error = new java.lang.NoSuchMethodError(thrown.getMessage());
	            }

	            if(thrown instanceof NoSuchFieldException){
	                error = new java.lang.NoSuchFieldError(thrown.getMessage());
	            }

	            // The new error's cause is the exception's own cause when there is one, and
	            // otherwise the exception itself.
	            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
	            return error;
	        }
	    }

	    // Rethrows any throwable without declaring it as checked.
	    static <T extends java.lang.Throwable> RuntimeException pass(Throwable thrown) throws T{
	        // T is erased, so the cast does nothing and the original throwable is thrown, while
	        // the RuntimeException return type lets callers write throw pass(...).
	        throw (T)thrown;
	    }

	}

}
