// Stand-in for the host platform: a flex (auxiliary dimension) field: a reference to a row of its flex entity.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
