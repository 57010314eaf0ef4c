// Stand-in for the server framework (not available from any registry): keeps factory key ->
// implementation class, filled by register(DmFactoryRegApi), and hands out one instance per
// registered class, created on first use.
package com.me.dmj.core.factory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DmFactoryProvider {

	private static final Logger LOGGER = Logger.getLogger(DmFactoryProvider.class.getName());
	private static final Map<DmFactoryKey<?>, Class<?>> REGISTERED = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

	private DmFactoryProvider() {
	}

	/**
	 * Records the key -> class entry returned by every @DmFactoryRegIdentifier method of the
	 * instance's class and its superclasses (a later registration of a key replaces the earlier
	 * one), then calls the instance's register().
	 */
	public static void register(DmFactoryRegApi regApi) {
		Set<String> seen = new HashSet<>();
		for (Class<?> clazz = regApi.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				// An overriding method in a subclass is the one that counts.
				if (!method.isAnnotationPresent(DmFactoryRegIdentifier.class) || method.getParameterCount() != 0 || !seen.add(method.getName())) {
					continue;
				}
				try {
					method.setAccessible(true);
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) method.invoke(regApi);
					DmFactoryKey<?> key = (DmFactoryKey<?>) entry.getKey();
					Class<?> implClass = (Class<?>) entry.getValue();
					Class<?> previous = REGISTERED.put(key, implClass);
					if (previous != null && previous != implClass) {
						LOGGER.log(Level.INFO, "factory key {0}: {1} replaced by {2}", new Object[]{key, previous.getName(), implClass.getName()});
					} else {
						LOGGER.log(Level.INFO, "factory key {0} -> {1}", new Object[]{key, implClass.getName()});
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("could not read registration " + method, e);
				}
			}
		}
		regApi.register();
	}

	/**
	 * The one instance of the class registered under the key, or null when nothing is registered.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSingleImplClassInstance(DmFactoryKey<T> key) {
		Class<?> implClass = key == null ? null : REGISTERED.get(key);
		if (implClass == null) {
			LOGGER.log(Level.WARNING, "nothing registered under factory key {0}", key);
			return null;
		}
		Object instance = INSTANCES.get(implClass);
		if (instance == null) {
			instance = createInstance(implClass);
		}
		return (T) instance;
	}

	// Synchronized (not computeIfAbsent) so a constructor may itself ask the factory for another key.
	private static synchronized Object createInstance(Class<?> implClass) {
		Object instance = INSTANCES.get(implClass);
		if (instance == null) {
			try {
				Constructor<?> constructor = implClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				instance = constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("could not create " + implClass.getName(), e);
			}
			INSTANCES.put(implClass, instance);
		}
		return instance;
	}
}
