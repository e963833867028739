// Stand-in for the host platform: the value of a multi-language text field as the ORM reads it.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

	public OrmLocaleValue() {
	}

	public OrmLocaleValue(String value) {
		super(value);
	}
}
