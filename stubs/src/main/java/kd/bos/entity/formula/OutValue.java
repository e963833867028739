// Stand-in for the host platform: a holder that a called method fills with a value.
package kd.bos.entity.formula;

public class OutValue<T> {
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
