// Stand-in for the host platform: the button that closed a message box; OK counts as Yes.
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel, None
}
