// Stand-in for the host platform: a reference to an assistant-data row (base data of a named group).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
