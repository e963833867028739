/*
 * Formula editor for write-off rules. It is driven by the custom parameters "entitynumber" and
 * "treenodes". treeNodeClick inserts the clicked field key into the fexpression editor, but skips
 * grouping and entry nodes. tranExpression turns a stored expression into readable text. It
 * replaces each variable with the dotted display names from the field tree. It does this in two
 * passes through numbered placeholders, so text already substituted is not matched again.
 */
package kd.mpscmm.mscommon.writeoff.form.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 公式编辑器
 */
public class FormulaEditPlugin extends FormulaEdit implements TreeNodeClickListener {

    /**
     * Ids of tree nodes that only group fields; clicks on them insert nothing.
     */
    private static final String BILLHEAD = "billhead";
    private static final String BILL_ENTRYKEY = "billentrykey";
    private static final String BILL_SUBENTRYKEY = "billsubentrykey";


    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 把点击的字段插入到公式表达式
        String entityNumber = this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String currNodeId = (String) e.getNodeId();
        // A node id of "0" is treated like the empty root id, so the root click is ignored too.
        if("0".equals(currNodeId)){currNodeId="";}
        if(("".equals(currNodeId)) ||
                (BILL_ENTRYKEY.equals(currNodeId)) ||
                (BILL_SUBENTRYKEY.equals(currNodeId)) ||
                (currNodeId.equals(entityNumber)) ||
                (BILLHEAD.equals(currNodeId))) {
            // 直接返回
            return;
        } else {
            // Looks the id up in the entity's metadata. Entry properties are containers, not
            // fields usable in a formula.
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityNumber).findProperty(currNodeId);
            if (property instanceof EntryProp) {
                // 分录节点不插入表达式
                return;
            }
        }
        FormulaEditHelper.insertExpression(this.getView(),  "tv_fields", "fexpression", currNodeId);
    }

    @Override
    protected String tranExpression(String expression) {
        // A blank expression gives an empty description.
        if(StringUtils.isBlank(expression)){
            return "";
        }
        String expressionDesc = expression;

        String[] vars = FormulaEngine.extractVariables(expression);
        // If the expression has no variables, it has nothing to translate and is returned
        // unchanged.
        if(vars.length==0 || StringUtils.isBlank(vars[0])){
            return expression;
        }

        // Without the "treenodes" parameter, an empty root node is used in place of the serialized
        // field tree.
        String json = this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if(StringUtils.isNotBlank(json)){
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }
        List<String> orderVars = new ArrayList<>(10);
        String varElement = "";
        for (String var : vars) {
            varElement = var;
            orderVars.add(varElement);
        }
        // 变量按照字符长度排序
        orderVars.sort(new Comparator<String>() {
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                } else if (o1.length() < o2.length()) {
                    return 1;
                }
                return o2.compareTo(o1);
            }
        });

        Map<String, String> tmpVariables = new HashMap<>(16);
        int len = 1;
        String tempVariable = null;
        Iterator<String> iterator = null;

        iterator = orderVars.iterator();
        List<TreeNode> childPathNodes = null;
        StringBuilder chineseContent = null;
        while (iterator.hasNext()) {
            varElement = iterator.next();
            // Numbered placeholders such as ###1### and ###2### keep a display name inserted here
            // from being hit by a later, shorter variable's replace.
            tempVariable = String.format("###%s###", String.valueOf(len));
            childPathNodes = rootNode.getChildPathNodes(varElement);

            // 临时存放中文表达式
            chineseContent = new StringBuilder();
            int pathCount = childPathNodes.size();
            TreeNode pathNode = null;
            // Index 0 is the root and is skipped, and billhead nodes are dropped. The other node
            // texts are joined with dots. Path root, entry "Detail", field "Qty" gives
            // "Detail.Qty". Path root, billhead, "Amount" gives "Amount".
            for (int k = 0; k < pathCount; k++) {
                if (k != 0) {
                   pathNode = childPathNodes.get(k);
                    // 跳过主表节点
                    if(BILLHEAD.equals(pathNode.getId())){
                        continue;
                    } else {
                        chineseContent.append(pathNode.getText());
                    }
                    if( k < pathCount -1){
                        chineseContent.append('.');
                    }
                }
            }
            // 键对：#号变量 - 中文
            tmpVariables.put(tempVariable, chineseContent.toString());
            // 公式字符串里英文变量变为#号变量
            expressionDesc = expressionDesc.replace(varElement, tempVariable);
            len++;
        }

        Map.Entry<String, String> tmpVariable = null;
        // 替换成中文
        Iterator<Map.Entry<String, String>> it = tmpVariables.entrySet().iterator();
        while (it.hasNext()) {
            tmpVariable = it.next();
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

}
