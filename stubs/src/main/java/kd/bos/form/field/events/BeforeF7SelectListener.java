// Stand-in for the host platform: told before a base-data list (F7) opens for a field.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
