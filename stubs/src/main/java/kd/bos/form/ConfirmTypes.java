// Stand-in for the host platform: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete, Audit
}
