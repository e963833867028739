// Stand-in for the host platform: a reference to a currency (base data).
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
