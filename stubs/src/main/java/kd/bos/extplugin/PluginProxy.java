// Stand-in for the host platform: the extension plug-ins registered for an extension point, together with a default plug-in.
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import kd.bos.dataentity.TypesContainer;

/**
 * Extension plug-ins are registered per extension point key, as class names (made with their no-argument constructor
 * each time a proxy is created): in every "extplugin/plugins.properties" on the class path as KEY=class1,class2, then in
 * the system property "extplugin.KEY" (comma-separated), in that order. A key may hold plug-ins of several interfaces; a
 * proxy holds those of its type.
 */
public class PluginProxy<T> {
	private final List<T> plugins = new ArrayList<>();

	private PluginProxy(T defaultPlugin, Class<T> type, String key) {
		if (defaultPlugin != null) {
			plugins.add(defaultPlugin);
		}
		for (String className : registered(key)) {
			Object plugin = TypesContainer.createInstance(className);
			if (type.isInstance(plugin)) {
				plugins.add(type.cast(plugin));
			}
		}
	}

	/** The proxy of the extension point key; defaultPlugin (may be null) comes before the registered plug-ins. */
	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String key) {
		return new PluginProxy<>(defaultPlugin, type, key);
	}

	/** The proxy of the extension point key with only its registered plug-ins. */
	public static <T> PluginProxy<T> create(Class<T> type, String key) {
		return new PluginProxy<>(null, type, key);
	}

	/** The default plug-in (where given) and the registered ones, in order; a new list on each call. */
	public List<T> getPlugins() {
		return new ArrayList<>(plugins);
	}

	/** Calls each plug-in of getPlugins in order and returns what each call returned. */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		for (T plugin : plugins) {
			results.add(call.apply(plugin));
		}
		return results;
	}

	private static List<String> registered(String key) {
		List<String> names = new ArrayList<>();
		try {
			Enumeration<URL> files = PluginProxy.class.getClassLoader().getResources("extplugin/plugins.properties");
			while (files.hasMoreElements()) {
				Properties props = new Properties();
				try (InputStream in = files.nextElement().openStream()) {
					props.load(in);
				}
				split(props.getProperty(key), names);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		split(System.getProperty("extplugin." + key), names);
		return names;
	}

	private static void split(String classNames, List<String> names) {
		if (classNames != null) {
			for (String name : classNames.split(",")) {
				if (!name.isBlank()) {
					names.add(name.trim());
				}
			}
		}
	}
}
