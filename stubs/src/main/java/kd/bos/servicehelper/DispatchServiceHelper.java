// Stand-in for the host platform: calls another application's business service by cloud, application and service
// name. The service class is found in the bizservice/services.properties files on the class path
// (cloud.app.service = class); a new instance runs the public method of that name whose parameters take the arguments.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
	private static Properties registered;

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		String className = services().getProperty(cloudId + "." + appId + "." + serviceName);
		if (className == null) {
			throw new KDException(new ErrorCode("dispatch.noservice", "No business service " + cloudId + "." + appId + "." + serviceName));
		}
		Object[] args = params == null ? new Object[0] : params;
		try {
			Object service = Class.forName(className).getDeclaredConstructor().newInstance();
			return findMethod(service.getClass(), methodName, args).invoke(service, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new KDException(cause, new ErrorCode("dispatch.fail", serviceName + "." + methodName + " failed: " + cause.getMessage()));
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, new ErrorCode("dispatch.fail", "Cannot call " + className + "." + methodName + ": " + e.getMessage()));
		}
	}

	private static Method findMethod(Class<?> type, String methodName, Object[] args) throws NoSuchMethodException {
		for (Method method : type.getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
				continue;
			}
			boolean fits = true;
			Class<?>[] types = method.getParameterTypes();
			for (int i = 0; i < args.length && fits; i++) {
				fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
			}
			if (fits) {
				return method;
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + methodName + " for " + args.length + " arguments");
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		return type == boolean.class ? Boolean.class : type == long.class ? Long.class : type == int.class ? Integer.class
				: type == double.class ? Double.class : type == float.class ? Float.class : type == short.class ? Short.class
				: type == byte.class ? Byte.class : Character.class;
	}

	private static synchronized Properties services() {
		if (registered == null) {
			Properties all = new Properties();
			try {
				for (URL url : Collections.list(DispatchServiceHelper.class.getClassLoader().getResources("bizservice/services.properties"))) {
					try (InputStream in = url.openStream()) {
						all.load(in);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			registered = all;
		}
		return registered;
	}
}
