// Stand-in for the host platform: a tree control; node clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

	public TreeView(String key, IFormView view) {
		super(key, view);
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		treeNodeClickListeners.add(listener);
	}

	public List<TreeNodeClickListener> getTreeNodeClickListeners() {
		return treeNodeClickListeners;
	}
}
