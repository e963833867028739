/*
 * Hides optional fields on the write-off type form. The auto-generation fields are isautogenerate,
 * isinvolved and advconap1, and the extension-plugin field is wffieldplugin. A new bill hides both
 * groups outright. A loaded or copied bill hides each group only when its check finds nothing
 * configured. Each check scans writeoffbillentry rows.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *
 * 复杂核销业务规则单据隐藏自动生成相关字段及扩展字段插件
 */
public class WriteOffTypeEditHiddenPlugin extends AbstractWfFormPlugin implements IBillPlugin {

    @Override
    public void afterLoadData(EventObject e){
        // 隐藏自动生成相关的字段
        if (! isConfigAutoGen()) {
            // Once any entry row has auto-generate ticked, all three related fields stay visible.
            hiddenAutoGenBill();
        }
        // 扩展字段插件默认为隐藏，取值方式配置C再显示
        if (! isConfigDynaField()) {
            hiddenDynaField();
        }
    }

    @Override
    public void afterCopyData(EventObject e){
        // 隐藏自动生成相关的字段
        if (! isConfigAutoGen()) {
            hiddenAutoGenBill();
        }
        // 扩展字段插件默认为隐藏，取值方式配置C再显示
        if (! isConfigDynaField()) {
            hiddenDynaField();
        }
    }

    /**
     * A new bill has no configured entry rows, so both checks would return false; the fields are
     * hidden directly.
     */
    @Override
    public void afterCreateNewData(EventObject e){
       // 隐藏自动生成相关字段
        hiddenAutoGenBill();
        // 默认隐藏是否扩展字段插件
        hiddenDynaField();
    }

    /**
     * 看配置行是否配置勾选了自动生成
     * @return boolean
     */
    private boolean isConfigAutoGen(){
        // Returns true on the first row with isautogenerate set. An empty entry returns false.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffbillentry");
        for (DynamicObject entry : entryEntity) {
            if(entry.getBoolean("isautogenerate")){
                return true;
            }
        }
        return false;
    }

    private void hiddenAutoGenBill() {
        this.getView().setVisible(false,"isautogenerate", "isinvolved", "advconap1");
    }


    /**
     * 字段传递配置项【取值方式】有C，才显示是否扩展字段插件
     * @return boolean
     */
    private boolean isConfigDynaField(){
        // Searches each entry's wffieldsubentry for valuemethod "C" and stops at the first hit. If
        // no subrow has that value, the plugin field is hidden.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("writeoffbillentry");
        for (DynamicObject entry : entryEntity) {
            DynamicObjectCollection subEntry = entry.getDynamicObjectCollection("wffieldsubentry");
            for (DynamicObject sub : subEntry) {
                if("C".equals(sub.getString("valuemethod"))){
                    return true;
                }
            }
        }
        return false;
    }

    private void hiddenDynaField() {
        this.getView().setVisible(false,"wffieldplugin");
    }

}
