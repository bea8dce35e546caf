/*
 * Provides static float maths whose public methods each forward, through a lazily linked call
 * site, to a private body method of the same class. On first use, a link method asks a bootstrap
 * method from Robolectric's InvokeDynamicSupport to build the site. It then caches the site, or
 * the LinkageError raised while building it, in a fixed cell of the shared Linkage.cells array.
 * Method handles and bootstrap handles are cached the same way in their own cells. Construction
 * follows the same route, after $$robo$init has set the instance's framework data.
 */
package android.util;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Implementing Robolectric's ShadowedObject lets the framework reach per-instance data through
 * $$robo$getData. The only constructor is private, so instances are made only from inside the
 * class or by reflection.
 */
public class FloatMath implements org.robolectric.internal.bytecode.ShadowedObject{
/**
 * Per-instance framework data, filled once by $$robo$init and returned by $$robo$getData. Being
 * transient keeps it out of Java serialization.
 */
public transient Object __robo_data__;
/**
 * Empty constructor body that constructorTarget resolves with findSpecial. Renaming it or changing
 * its void no-argument shape makes that lookup fail, and Linkage.failure turns the failure into a
 * NoSuchMethodError that every later construction rethrows.
 */
private void $$robo$$android_util_FloatMath$__constructor__() {}
private static final float $$robo$$android_util_FloatMath$floor(float value) { return 0.0f; }
private static final float $$robo$$android_util_FloatMath$ceil(float value) { return 0.0f; }
private static final float $$robo$$android_util_FloatMath$sin(float value) { return 0.0f; }
private static final float $$robo$$android_util_FloatMath$cos(float value) { return 0.0f; }
private static final float $$robo$$android_util_FloatMath$sqrt(float value) { return 0.0f; }
// The host's float-maths shadow serves the bodies above; it has none for these three, so they
// compute here.
private static final float $$robo$$android_util_FloatMath$exp(float value) { return (float) Math.exp(value); }
/**
 * Both floats are widened to double, so pow(2f, 10f) computes 1024.0 and narrows back to 1024f. A
 * double result beyond float range becomes infinity on the cast.
 */
private static final float $$robo$$android_util_FloatMath$pow(float base, float exponent) { return (float) Math.pow(base, exponent); }
/**
 * hypot(3f, 4f) yields 5f. Math.hypot avoids the intermediate overflow that squaring large inputs
 * directly would hit before the square root.
 */
private static final float $$robo$$android_util_FloatMath$hypot(float x, float y) { return (float) Math.hypot(x, y); }
private void __constructor__(){$$robo$$android_util_FloatMath$__constructor__();}
/**
 * $$robo$init runs first, so __robo_data__ is already set when linkConstructor dispatches the
 * constructor target with this instance.
 */
private  FloatMath(){super();{$$robo$init();}{{linkConstructor(this);}}}

private static final native float $$robo$$floor$nativeBinding(float value);

/**
 * The public method does no maths itself. It hands its argument to linkFloor, which resolves and
 * caches a call site whose target is the private floor body, and returns whatever that target
 * returns.
 */
public static float floor(float value){{return linkFloor(value);}}

private static final native float $$robo$$ceil$nativeBinding(float value);

public static float ceil(float value){{return linkCeil(value);}}

private static final native float $$robo$$sin$nativeBinding(float value);

public static float sin(float value){{return linkSin(value);}}

private static final native float $$robo$$cos$nativeBinding(float value);

public static float cos(float value){{return linkCos(value);}}

private static final native float $$robo$$sqrt$nativeBinding(float value);

public static float sqrt(float value){{return linkSqrt(value);}}

private static final native float $$robo$$exp$nativeBinding(float value);

public static float exp(float value){{return linkExp(value);}}

private static final native float $$robo$$pow$nativeBinding(float base, float exponent);

/**
 * The only public two-argument pair besides hypot. Both go through floatBinaryType, and the
 * argument order base, exponent is kept all the way to invokeExact.
 */
public static float pow(float base, float exponent){{return linkPow(base, exponent);}}

private static final native float $$robo$$hypot$nativeBinding(float x, float y);

public static float hypot(float x, float y){{return linkHypot(x, y);}}
/**
 * The null check keeps the first value: a repeated call returns without linking or calling the
 * init site again.
 */
protected void $$robo$init(){if(this.__robo_data__ == null){this.__robo_data__ = linkInit(this);}}
public java.lang.Object $$robo$getData(){return this.__robo_data__;}
private static void linkConstructor(android.util.FloatMath instance){
  // Cell 0 holds the constructor site, built from the general bootstrap in cell 1 with name
  // __constructor__, type (FloatMath)void, the body handle from cell 2 and flag 0. The static
  // sites pass flag 1 instead. Linkage.keep stores with compareAndSet from null and then rereads
  // the cell, so when two threads link at once, both use whichever value landed first. A cached
  // error is rethrown by get on every later construction, with no retry.
  Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",constructorType(),constructorTarget(),0),null);}catch(LinkageError error){linked=Linkage.keep(0,null,error);}}try{((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance);return;}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle bootstrapHandle(){
  // Looks up InvokeDynamicSupport.bootstrap with the shape from bootstrapType. Linkage.failure
  // maps a reflective failure to the matching error: IllegalAccessError, NoSuchMethodError,
  // NoSuchFieldError, or IncompatibleClassChangeError otherwise. An existing LinkageError cause is
  // reused as is.
  Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(1,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(1,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}

private static java.lang.invoke.MethodType bootstrapType(){
  // Bootstrap shape: (Lookup, name, MethodType, target MethodHandle, int flag) returning CallSite.
  // It must match, position for position, the arguments the link methods pass to Linkage.site.
  Class[] parameters=new Class[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class,java.lang.invoke.MethodHandle.class,int.class};return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,parameters);}

private static java.lang.invoke.MethodType constructorType(){
  Class[] parameters=new Class[]{android.util.FloatMath.class};return java.lang.invoke.MethodType.methodType(Void.TYPE,parameters);}

private static java.lang.invoke.MethodHandle constructorTarget(){
  // findSpecial with FloatMath as the caller binds the private body without virtual dispatch and
  // adds the instance as a leading parameter. The handle type becomes (FloatMath)void, which
  // equals constructorType, as Linkage.site's target check requires.
  Linkage linked=Linkage.cells.get(2);if(linked==null){try{linked=Linkage.keep(2,java.lang.invoke.MethodHandles.lookup().findSpecial(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$__constructor__",emptyVoidType(),android.util.FloatMath.class),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(2,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(2,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}

private static java.lang.invoke.MethodType emptyVoidType(){
  Class[] parameters=new Class[]{};return java.lang.invoke.MethodType.methodType(Void.TYPE,parameters);}
private static float linkFloor(float value){
  // First call, e.g. floor(2.5f): cell 3 is empty, so a site is built from bootstrapStatic with
  // name floor, type (float)float and the body handle from cell 5, then stored. Later calls find
  // cell 3 filled and go straight to getTarget().invokeExact. Linkage.site wraps a non-CallSite
  // result, or a target type different from the requested one, in BootstrapMethodError, a
  // LinkageError, so it is cached too. The float casts are needed because invokeExact rejects any
  // static type mismatch.
  Linkage linked=Linkage.cells.get(3);if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"floor",floatUnaryType(),floorTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(3,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle bootstrapStaticHandle(){
  // Same as bootstrapHandle but for the static bootstrap, cached in cell 4 and shared by every
  // static link method.
  Linkage linked=Linkage.cells.get(4);if(linked==null){try{linked=Linkage.keep(4,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapStatic",bootstrapType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(4,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(4,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}

private static java.lang.invoke.MethodType floatUnaryType(){
  // One float in, one float out. Used both to find the unary bodies and as the requested site
  // type, so the two always agree.
  Class[] parameters=new Class[]{Float.TYPE};return java.lang.invoke.MethodType.methodType(Float.TYPE,parameters);}

private static java.lang.invoke.MethodHandle floorTarget(){
  // findStatic reaches the private body because the lookup is made from this class. Cell 5 caches
  // the handle, or the mapped error, for floor.
  Linkage linked=Linkage.cells.get(5);if(linked==null){try{linked=Linkage.keep(5,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$floor",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(5,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(5,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkCeil(float value){
  // Same pattern as linkFloor, using cells 6 and 7. sin, cos, sqrt, exp, pow and hypot below
  // repeat it with their own cell pairs. Each index must stay unique, or two methods would share
  // one cached site or handle.
  Linkage linked=Linkage.cells.get(6);if(linked==null){try{linked=Linkage.keep(6,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"ceil",floatUnaryType(),ceilTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(6,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle ceilTarget(){
  Linkage linked=Linkage.cells.get(7);if(linked==null){try{linked=Linkage.keep(7,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$ceil",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(7,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(7,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkSin(float value){
  Linkage linked=Linkage.cells.get(8);if(linked==null){try{linked=Linkage.keep(8,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"sin",floatUnaryType(),sinTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(8,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle sinTarget(){
  Linkage linked=Linkage.cells.get(9);if(linked==null){try{linked=Linkage.keep(9,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$sin",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(9,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(9,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkCos(float value){
  Linkage linked=Linkage.cells.get(10);if(linked==null){try{linked=Linkage.keep(10,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"cos",floatUnaryType(),cosTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(10,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle cosTarget(){
  Linkage linked=Linkage.cells.get(11);if(linked==null){try{linked=Linkage.keep(11,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$cos",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(11,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(11,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkSqrt(float value){
  Linkage linked=Linkage.cells.get(12);if(linked==null){try{linked=Linkage.keep(12,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"sqrt",floatUnaryType(),sqrtTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(12,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle sqrtTarget(){
  Linkage linked=Linkage.cells.get(13);if(linked==null){try{linked=Linkage.keep(13,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$sqrt",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(13,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(13,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkExp(float value){
  Linkage linked=Linkage.cells.get(14);if(linked==null){try{linked=Linkage.keep(14,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"exp",floatUnaryType(),expTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(14,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)value);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle expTarget(){
  Linkage linked=Linkage.cells.get(15);if(linked==null){try{linked=Linkage.keep(15,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$exp",floatUnaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(15,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(15,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkPow(float base,float exponent){
  // Any throwable from the target leaves unchanged through Linkage.pass. Its RuntimeException
  // return type exists only so the call can be written after throw, which satisfies the compiler's
  // flow checks.
  Linkage linked=Linkage.cells.get(16);if(linked==null){try{linked=Linkage.keep(16,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"pow",floatBinaryType(),powTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(16,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)base,(float)exponent);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodType floatBinaryType(){
  Class[] parameters=new Class[]{Float.TYPE,Float.TYPE};return java.lang.invoke.MethodType.methodType(Float.TYPE,parameters);}

private static java.lang.invoke.MethodHandle powTarget(){
  Linkage linked=Linkage.cells.get(17);if(linked==null){try{linked=Linkage.keep(17,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$pow",floatBinaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(17,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(17,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static float linkHypot(float x,float y){
  // Cells 18 and 19 hold the hypot site and handle. The call passes x then y, matching the
  // two-float type from floatBinaryType.
  Linkage linked=Linkage.cells.get(18);if(linked==null){try{linked=Linkage.keep(18,Linkage.site(bootstrapStaticHandle(),java.lang.invoke.MethodHandles.lookup(),"hypot",floatBinaryType(),hypotTarget(),1),null);}catch(LinkageError error){linked=Linkage.keep(18,null,error);}}try{return (float)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact((float)x,(float)y);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle hypotTarget(){
  Linkage linked=Linkage.cells.get(19);if(linked==null){try{linked=Linkage.keep(19,java.lang.invoke.MethodHandles.lookup().findStatic(android.util.FloatMath.class,"$$robo$$android_util_FloatMath$hypot",floatBinaryType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(19,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(19,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}
private static java.lang.Object linkInit(android.util.FloatMath instance){
  // Uses the three-argument init bootstrap with no target handle or flag. The site returns Object,
  // which $$robo$init stores as-is, so unlike the float sites no result cast is applied.
  Linkage linked=Linkage.cells.get(20);if(linked==null){try{linked=Linkage.keep(20,Linkage.site(bootstrapInitHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",initType()),null);}catch(LinkageError error){linked=Linkage.keep(20,null,error);}}try{return ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(instance);}catch(Throwable thrown){throw Linkage.pass(thrown);}}

private static java.lang.invoke.MethodHandle bootstrapInitHandle(){
  // Cell 21 is the highest index, which is why Linkage.cells has length 22. Another linked member
  // needs a new index and a longer array, or cells.get throws IndexOutOfBoundsException.
  Linkage linked=Linkage.cells.get(21);if(linked==null){try{linked=Linkage.keep(21,java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException error){linked=Linkage.keep(21,null,Linkage.failure(error));}catch(LinkageError error){linked=Linkage.keep(21,null,error);}}return (java.lang.invoke.MethodHandle)linked.get();}

private static java.lang.invoke.MethodType initBootstrapType(){
  // Init bootstrap shape: (Lookup, name, MethodType) returning CallSite, two parameters fewer than
  // bootstrapType.
  Class[] parameters=new Class[]{java.lang.invoke.MethodHandles.Lookup.class,String.class,java.lang.invoke.MethodType.class};return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,parameters);}

private static java.lang.invoke.MethodType initType(){
  // Takes the instance and returns Object; linkInit's invokeExact relies on this exact
  // shape.
  Class[] parameters=new Class[]{android.util.FloatMath.class};return java.lang.invoke.MethodType.methodType(java.lang.Object.class,parameters);}

// Holds each lazily linked call site or method handle, or the error raised while linking it.
private static final class Linkage{static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells=new java.util.concurrent.atomic.AtomicReferenceArray<>(22);final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}static Linkage keep(int cell,Object value,LinkageError error){cells.compareAndSet(cell,null,new Linkage(value,error));return cells.get(cell);}Object get(){if(this.error!=null)throw this.error;return this.value;}static Object site(java.lang.invoke.MethodHandle bootstrap,Object...arguments){try{Object made=bootstrap.invokeWithArguments(arguments);if(!(made instanceof java.lang.invoke.CallSite))throw new ClassCastException();if(!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2]))throw new java.lang.invoke.WrongMethodTypeException();return made;}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}static Object constant(java.lang.invoke.MethodHandle bootstrap,Object...arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=java.lang.invoke.MethodHandles.Lookup.class)throw new BootstrapMethodError();return java.lang.invoke.MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}static LinkageError failure(ReflectiveOperationException thrown){if(thrown.getCause() instanceof LinkageError)return (LinkageError)thrown.getCause();LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());if(thrown instanceof IllegalAccessException)error=new IllegalAccessError(thrown.getMessage());if(thrown instanceof NoSuchMethodException)error=new NoSuchMethodError(thrown.getMessage());if(thrown instanceof NoSuchFieldException)error=new NoSuchFieldError(thrown.getMessage());error.initCause(thrown.getCause()==null?thrown:thrown.getCause());return error;}
// Rethrows any throwable unchecked; never actually returns.
static<T extends Throwable>RuntimeException pass(Throwable thrown)throws T{throw (T)thrown;}}}
