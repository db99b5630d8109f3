/*
 * Gives the campaign UI code reflective access to other classes' fields, methods and constructors,
 * reaching java.lang.reflect only through method handles built once in the static initializer.
 * Public helpers first resolve a member with methodCache or fieldCache. These walk the class and
 * its superclasses, make the match accessible and memoize it under a string key, and the helper
 * then calls it through hMethodInvoke, hFieldGet or hFieldSet. Every failure is caught and turned
 * into a null or false result, and logOnce writes each distinct failure only the first time. If
 * the initializer failed, the handles stay null and isReady reports false.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static-only helper; the private constructor at the end keeps it from being instantiated.
 */
public final class PoReflect {
	private static final Logger log;
	private static final MethodHandle hGetDeclaredFields;
	private static final MethodHandle hGetDeclaredMethods;
	private static final MethodHandle hFieldGetName;
	private static final MethodHandle hFieldGet;
	private static final MethodHandle hFieldSet;
	private static final MethodHandle hFieldSetAccessible;
	private static final MethodHandle hMethodName;
	private static final MethodHandle hMethodParamTypes;
	private static final MethodHandle hMethodInvoke;
	private static final MethodHandle hMethodSetAccessible;
	private static final MethodHandle hGetDeclaredCtors;
	private static final MethodHandle hCtorParamTypes;
	private static final MethodHandle hCtorSetAccessible;
	private static final MethodHandle hCtorNewInstance;
	/**
	 * Resolved Method objects keyed "class::name/paramCount"; only hits are stored, so a failed
	 * lookup is rescanned on every call.
	 */
	private static final Map<String, Object> methodObjCache;
	/**
	 * Resolved Field objects keyed "class::name", filled the same way as methodObjCache.
	 */
	private static final Map<String, Object> fieldObjCache;
	/**
	 * Used as a set of "op|key" strings whose failure has already been logged.
	 */
	private static final Map<String, String> errorKeys;

	/**
	 * The handles are built in one try block in order, so a non-null Method.invoke handle also
	 * means every handle created before it resolved.
	 */
	public static boolean isReady() {
		return hMethodInvoke != null;
	}

	/**
	 * Calls the first zero-argument method of that name found up the class hierarchy; a null
	 * target, missing method and thrown exception all return null, indistinguishable from a getter
	 * that returned null.
	 */
	public static Object invokeGetter(Object target, String methodName) {
		if (target == null) {
			return null;
		}
		try {
			Object m = methodCache(target.getClass(), methodName, 0);
			if (m == null) return null;
			// The fixed-arity handle takes (Method, receiver, Object[]), so an empty array means
			// no arguments.
			return hMethodInvoke.invokeWithArguments(m, target, new Object[0]);
		} catch (Throwable e) {
			logOnce(target.getClass().getName() + "#" + methodName, "invokeGetter", e);
			return null;
		}
	}

	/**
	 * The method is chosen by name and argument count only, so among overloads of equal arity
	 * whichever getDeclaredMethods lists first wins, and argument types are not checked before the
	 * call.
	 */
	public static Object invokeMethod(Object target, String methodName, Object... args) {
		if (target == null) {
			return null;
		}
		try {
			// A null varargs array counts as no arguments, e.g. invokeMethod(x, "m", (Object[])
			// null) looks up "m/0".
			Object m = methodCache(target.getClass(), methodName, args == null ? 0 : args.length);
			if (m == null) return null;
			return hMethodInvoke.invokeWithArguments(m, target, args == null ? new Object[0] : args);
		} catch (Throwable e) {
			logOnce(target.getClass().getName() + "#" + methodName, "invokeMethod", e);
			return null;
		}
	}

	/**
	 * Loads and initializes the class with this class's loader, then takes the first constructor
	 * whose parameter types equal paramTypes exactly, so int.class and Integer.class do not match
	 * each other. Constructors are not cached, and both misses and failures are logged on every
	 * call rather than once.
	 */
	public static Object construct(String className, Class<?>[] paramTypes, Object[] args) {
		try {
			ClassLoader loader = PoReflect.class.getClassLoader();
			Class<?> cls = Class.forName(className, true, loader);
			Object[] ctors = (Object[]) hGetDeclaredCtors.invokeWithArguments(cls);
			if (ctors == null) return null;
			int np = paramTypes == null ? 0 : paramTypes.length;
			for (int i = 0; i < ctors.length; i++) {
				Object ctor = ctors[i];
				Class<?>[] pt = (Class<?>[]) hCtorParamTypes.invokeWithArguments(ctor);
				if (pt == null || pt.length != np) continue;
				boolean ok = true;
				for (int j = 0; j < np; j++) {
					if (!pt[j].equals(paramTypes[j])) {
						ok = false;
						break;
					}
				}
				if (ok) {
					hCtorSetAccessible.invokeWithArguments(ctor, Boolean.TRUE);
					// The args array goes to newInstance as a whole; its length must match
					// paramTypes.
					return hCtorNewInstance.invokeWithArguments(ctor, args == null ? new Object[0] : args);
				}
			}
			log.error("军官专精：PoReflect.construct 未命中构造器 " + className);
			return null;
		} catch (Throwable e) {
			log.error("军官专精：PoReflect.construct 失败 " + className, e);
			return null;
		}
	}

	/**
	 * Same lookup as invokeMethod, but on the given class and with a null receiver, which
	 * Method.invoke ignores for static methods; if the match is an instance method the call throws
	 * and null is returned after logging.
	 */
	public static Object invokeStatic(Class<?> cls, String methodName, Object... args) {
		if (cls == null) {
			return null;
		}
		try {
			Object m = methodCache(cls, methodName, args == null ? 0 : args.length);
			if (m == null) return null;
			return hMethodInvoke.invokeWithArguments(m, null, args == null ? new Object[0] : args);
		} catch (Throwable e) {
			logOnce(cls.getName() + "#" + methodName, "invokeStatic", e);
			return null;
		}
	}

	/**
	 * The search starts at the runtime class, so a subclass field shadows a superclass field of
	 * the same name; primitive values come back boxed.
	 */
	public static Object getField(Object target, String fieldName) {
		if (target == null) {
			return null;
		}
		try {
			Object f = fieldCache(target.getClass(), fieldName);
			if (f == null) return null;
			return hFieldGet.invokeWithArguments(f, target);
		} catch (Throwable e) {
			logOnce(target.getClass().getName() + "#" + fieldName, "getField", e);
			return null;
		}
	}

	/**
	 * Returns true only when Field.set completed; false for a null target, an unknown name, or a
	 * thrown exception such as a value of the wrong type.
	 */
	public static boolean setField(Object target, String fieldName, Object value) {
		if (target == null) {
			return false;
		}
		try {
			Object f = fieldCache(target.getClass(), fieldName);
			if (f == null) return false;
			hFieldSet.invokeWithArguments(f, target, value);
			return true;
		} catch (Throwable e) {
			logOnce(target.getClass().getName() + "#" + fieldName, "setField", e);
			return false;
		}
	}

	/**
	 * Collects the non-null values of every declared field, static ones included, from the runtime
	 * class upward but excluding Object. Nulls are skipped, so list positions do not map to
	 * fields. An object with no non-null fields gives an empty list; a failure gives null.
	 */
	public static List<Object> fieldValues(Object target) {
		if (target == null) {
			return null;
		}
		try {
			List<Object> out = new ArrayList();

			for(Class cls = target.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
				Object[] fs = (Object[])hGetDeclaredFields.invokeWithArguments(cls);
				if (fs == null) {
					break;
				}

				for(int i = 0; i < fs.length; ++i) {
					Object f = fs[i];
					// Fields are made accessible here directly, without going through fieldCache.
					hFieldSetAccessible.invokeWithArguments(f, Boolean.TRUE);
					Object v = hFieldGet.invokeWithArguments(f, target);
					if (v != null) {
						out.add(v);
					}
				}
			}

			return out;
		} catch (Throwable e) {
			logOnce(target.getClass().getName() + "#fieldValues", "fieldValues", e);
			return null;
		}
	}

	/**
	 * Returns false without a lookup when either argument is null, and otherwise when no
	 * one-argument setListener exists or the call throws.
	 */
	public static boolean setListener(Object stage, Object listener) {
		if (stage != null && listener != null) {
			try {
				Object m = methodCache(stage.getClass(), "setListener", 1);
				if (m == null) return false;
				hMethodInvoke.invokeWithArguments(m, stage, new Object[]{listener});
				return true;
			} catch (Throwable e) {
				logOnce(stage.getClass().getName() + "#setListener", "setListener", e);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * With an interaction dialog open the panel comes from the dialog's getCoreUI; otherwise from
	 * the campaign UI's "core" field. Any result that is not a UIPanelAPI, and any exception,
	 * gives null without logging here.
	 */
	public static UIPanelAPI getCoreUI() {
		try {
			CampaignUIAPI ui = Global.getSector().getCampaignUI();
			if (ui == null) {
				return null;
			} else {
				InteractionDialogAPI dialog = ui.getCurrentInteractionDialog();
				Object core;
				if (dialog == null) {
					core = getField(ui, "core");
				} else {
					core = invokeGetter(dialog, "getCoreUI");
				}

				return core instanceof UIPanelAPI ? (UIPanelAPI) core : null;
			}
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Key example: "a.B::getFoo/0". The scan stops at the first class declaring a match, and
	 * setAccessible runs before caching so cached entries can be invoked directly.
	 */
	private static Object methodCache(Class<?> cls, String name, int paramCount) {
		String key = cls.getName() + "::" + name + "/" + paramCount;

		// The lock covers only the lookup and the store, not the scan; two threads may scan the
		// same key, and the later put replaces an equivalent entry.
		synchronized (methodObjCache) {
			Object cached = methodObjCache.get(key);
			if (cached != null) {
				return cached;
			}
		}

		Object found = null;

		try {
			Class scan = cls;

			while (scan != null && found == null) {
				Object[] ms = (Object[]) hGetDeclaredMethods.invokeWithArguments(scan);
				if (ms == null) {
					break;
				}

				for (int i = 0; i < ms.length; i++) {
					Object m = ms[i];
					if (!name.equals(hMethodName.invokeWithArguments(m))) {
						continue;
					}
					Object[] pt = (Object[]) hMethodParamTypes.invokeWithArguments(m);
					// Only the parameter count is compared, never the types.
					if (pt != null && pt.length == paramCount) {
						hMethodSetAccessible.invokeWithArguments(m, Boolean.TRUE);
						found = m;
						break;
					}
				}

				scan = scan.getSuperclass();
			}
		} catch (Throwable e) {
			// Any throw during the scan, including from invoking a null handle after a failed
			// initializer, is logged once and yields null.
			logOnce(key, "methodCache", e);
			return null;
		}

		if (found != null) {
			synchronized (methodObjCache) {
				methodObjCache.put(key, found);
			}
		}

		return found;
	}

	/**
	 * Same scan-and-memoize pattern as methodCache, matching on field name alone.
	 */
	private static Object fieldCache(Class<?> cls, String name) {
		String key = cls.getName() + "::" + name;

		synchronized (fieldObjCache) {
			Object cached = fieldObjCache.get(key);
			if (cached != null) {
				return cached;
			}
		}

		Object found = null;

		try {
			Class scan = cls;

			while (scan != null && found == null) {
				Object[] fs = (Object[]) hGetDeclaredFields.invokeWithArguments(scan);
				if (fs == null) {
					break;
				}

				for (int i = 0; i < fs.length; i++) {
					Object f = fs[i];
					if (!name.equals(hFieldGetName.invokeWithArguments(f))) {
						continue;
					}
					hFieldSetAccessible.invokeWithArguments(f, Boolean.TRUE);
					found = f;
					break;
				}

				scan = scan.getSuperclass();
			}
		} catch (Throwable e) {
			logOnce(key, "fieldCache", e);
			return null;
		}

		if (found != null) {
			synchronized (fieldObjCache) {
				fieldObjCache.put(key, found);
			}
		}

		return found;
	}

	private static void logOnce(String key, String op, Throwable t) {
		String logKey = op + "|" + key;
		synchronized (errorKeys) {
			// put returns the previous value, so non-null means this op and key were already
			// logged.
			if (errorKeys.put(logKey, logKey) != null) {
				return;
			}
		}
		// Only this first occurrence carries the stack trace; repeats are silent.
		log.error("军官专精：PoReflect." + op + " 失败（" + key + "）", t);
	}

	static {
		// The logger is set first so the catch below can use it.
		log = Global.getLogger(PoReflect.class);
		// Reflection classes are resolved by name and used only through method handles
		Object hGetDeclaredFieldsLocal = null;
		Object hGetDeclaredMethodsLocal = null;
		Object hFieldGetNameLocal = null;
		Object hFieldGetLocal = null;
		Object hFieldSetLocal = null;
		Object hFieldSetAccessibleLocal = null;
		Object hMethodNameLocal = null;
		Object hMethodParamTypesLocal = null;
		Object hMethodInvokeLocal = null;
		Object hMethodSetAccessibleLocal = null;
		Object hGetDeclaredCtorsLocal = null;
		Object hCtorParamTypesLocal = null;
		Object hCtorSetAccessibleLocal = null;
		Object hCtorNewInstanceLocal = null;
		// The locals are typed Object and cast afterwards so each final field is assigned exactly
		// once whether or not the try completes; a failure midway leaves that handle and all later
		// ones null.
		try {
			// Class.forName with this loader and initialize false only looks the classes up
			// without running their initializers.
			ClassLoader loader = Class.class.getClassLoader();
			Class<?> classClazz = Class.class;
			Class<?> fieldClazz = Class.forName("java.lang.reflect.Field", false, loader);
			Class<?> methodClazz = Class.forName("java.lang.reflect.Method", false, loader);
			Class<?> ctorClazz = Class.forName("java.lang.reflect.Constructor", false, loader);
			Class<?> fieldArrayClazz = Class.forName("[Ljava.lang.reflect.Field;", false, loader);
			Class<?> methodArrayClazz = Class.forName("[Ljava.lang.reflect.Method;", false, loader);
			Class<?> ctorArrayClazz = Class.forName("[Ljava.lang.reflect.Constructor;", false, loader);
			MethodHandles.Lookup lk = MethodHandles.lookup();
			hGetDeclaredFieldsLocal = lk.findVirtual(classClazz, "getDeclaredFields", MethodType.methodType(fieldArrayClazz));
			hGetDeclaredMethodsLocal = lk.findVirtual(classClazz, "getDeclaredMethods", MethodType.methodType(methodArrayClazz));
			hFieldGetNameLocal = lk.findVirtual(fieldClazz, "getName", MethodType.methodType(String.class));
			hFieldGetLocal = lk.findVirtual(fieldClazz, "get", MethodType.methodType(Object.class, Object.class));
			hFieldSetLocal = lk.findVirtual(fieldClazz, "set", MethodType.methodType(Void.TYPE, Object.class, Object.class));
			hFieldSetAccessibleLocal = lk.findVirtual(fieldClazz, "setAccessible", MethodType.methodType(Void.TYPE, Boolean.TYPE));
			hMethodNameLocal = lk.findVirtual(methodClazz, "getName", MethodType.methodType(String.class));
			hMethodParamTypesLocal = lk.findVirtual(methodClazz, "getParameterTypes", MethodType.methodType(Class[].class));
			// asFixedArity makes invokeWithArguments pass the trailing Object[] as the argument
			// array itself instead of collecting it into a new one.
			hMethodInvokeLocal = lk.findVirtual(methodClazz, "invoke", MethodType.methodType(Object.class, Object.class, Object[].class)).asFixedArity();
			hMethodSetAccessibleLocal = lk.findVirtual(methodClazz, "setAccessible", MethodType.methodType(Void.TYPE, Boolean.TYPE));
			hGetDeclaredCtorsLocal = lk.findVirtual(classClazz, "getDeclaredConstructors", MethodType.methodType(ctorArrayClazz));
			hCtorParamTypesLocal = lk.findVirtual(ctorClazz, "getParameterTypes", MethodType.methodType(Class[].class));
			hCtorSetAccessibleLocal = lk.findVirtual(ctorClazz, "setAccessible", MethodType.methodType(Void.TYPE, Boolean.TYPE));
			// Fixed arity for the same reason, so construct's args array reaches newInstance
			// unchanged.
			hCtorNewInstanceLocal = lk.findVirtual(ctorClazz, "newInstance", MethodType.methodType(Object.class, Object[].class)).asFixedArity();
		} catch (Throwable e) {
			log.error("军官专精：PoReflect 初始化失败（反射桥不可用，见堆栈）", e);
		}

		hGetDeclaredFields = (MethodHandle) hGetDeclaredFieldsLocal;
		hGetDeclaredMethods = (MethodHandle) hGetDeclaredMethodsLocal;
		hFieldGetName = (MethodHandle) hFieldGetNameLocal;
		hFieldGet = (MethodHandle) hFieldGetLocal;
		hFieldSet = (MethodHandle) hFieldSetLocal;
		hFieldSetAccessible = (MethodHandle) hFieldSetAccessibleLocal;
		hMethodName = (MethodHandle) hMethodNameLocal;
		hMethodParamTypes = (MethodHandle) hMethodParamTypesLocal;
		hMethodInvoke = (MethodHandle) hMethodInvokeLocal;
		hMethodSetAccessible = (MethodHandle) hMethodSetAccessibleLocal;
		hGetDeclaredCtors = (MethodHandle) hGetDeclaredCtorsLocal;
		hCtorParamTypes = (MethodHandle) hCtorParamTypesLocal;
		hCtorSetAccessible = (MethodHandle) hCtorSetAccessibleLocal;
		hCtorNewInstance = (MethodHandle) hCtorNewInstanceLocal;
		// Plain HashMaps; every access is wrapped in a synchronized block on the map itself.
		methodObjCache = new HashMap();
		fieldObjCache = new HashMap();
		errorKeys = new HashMap();
	}

	private PoReflect() {
	}
}
