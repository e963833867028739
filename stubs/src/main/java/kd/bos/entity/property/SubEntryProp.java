// Stand-in for the host platform: a sub-entry: rows under a row of an entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
