// Stand-in for the host platform: creates objects of classes given by name.
package kd.bos.dataentity;

public class TypesContainer {

	/** A new object of the named class, made with its no-argument constructor. */
	public static Object createInstance(String className) {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			return Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create an instance of " + className + ": " + e, e);
		}
	}
}
