// Stand-in for the host platform: a reference to a material (base data).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
