// Stand-in for the host platform: where an expression being evaluated reads the values of its variables.
package kd.bos.entity.formula;

public interface ExpressionContext {

	/** Puts the value of the variable into outValue and answers true, or answers false where it has none. */
	Boolean tryGetValue(String name, OutValue<Object> outValue);
}
