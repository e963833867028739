// Stand-in for the host platform: told when a node of a tree control is clicked.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	void treeNodeClick(TreeNodeEvent e);
}
