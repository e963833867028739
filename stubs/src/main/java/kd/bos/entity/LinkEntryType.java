// Stand-in for the host platform: the type of the rows of a link entry, which records the source rows a bill was made from.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType(String name) {
		super(name);
	}
}
