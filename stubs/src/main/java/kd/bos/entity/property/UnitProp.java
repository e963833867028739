// Stand-in for the host platform: a reference to a measure unit (base data).
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
