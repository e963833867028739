// Stand-in for the host platform: the level of a validation message; Error and FatalError stop the entity's operation.
package kd.bos.entity.validate;

public enum ErrorLevel {
	Warning, Error, FatalError
}
