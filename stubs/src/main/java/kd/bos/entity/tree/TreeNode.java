// Stand-in for the host platform: a node of a tree shown by a tree control (id, parent id, text, children); a plain bean for JSON.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** JSON shape: {"parentid", "id", "text", "isOpened", "children": [nodes]}; a leaf has no children. */
public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String parentid;
	private String id;
	private String text;
	private boolean isOpened;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/** The nodes from this one down to the node of the id, both included; empty where no node has the id. */
	public List<TreeNode> getChildPathNodes(String id) {
		List<TreeNode> path = new ArrayList<>();
		if (id == null) {
			return path;
		}
		if (id.equals(this.id)) {
			path.add(this);
			return path;
		}
		if (children != null) {
			for (TreeNode child : children) {
				List<TreeNode> sub = child.getChildPathNodes(id);
				if (!sub.isEmpty()) {
					path.add(this);
					path.addAll(sub);
					return path;
				}
			}
		}
		return path;
	}
}
