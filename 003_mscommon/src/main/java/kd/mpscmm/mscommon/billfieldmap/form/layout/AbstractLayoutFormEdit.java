/*
 * Base bill plugin that checks a form before saving. On the save operation it runs the subclass
 * hook validate(), which reports problems through addErroMsg, and it cancels the save with all
 * messages when any were added. Helpers give subclasses the target entity's metadata and the
 * target-to-source column map from the colsmap entry.
 */
package kd.mpscmm.mscommon.billfieldmap.form.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据字段映射布局页面基类: 保存前执行validate校验, 有错误信息时取消保存并提示
 */
public abstract class AbstractLayoutFormEdit extends AbstractBillPlugIn {

    /** validate中收集的错误信息 */
    private final List<String> errorMsgs = new ArrayList<>(4);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations are told apart by type, so only save is checked and every other operation
        // passes untouched.
        if (!"save".equals(((FormOperate) args.getSource()).getType())) {
            return;
        }
        // Cleared first because the list lives as long as the plugin instance; without this,
        // messages from an earlier cancelled save would come back.
        errorMsgs.clear();
        validate();
        // All collected messages are shown together, one per line, and the save is cancelled.
        if (!errorMsgs.isEmpty()) {
            String message = String.join("\n", errorMsgs);
            args.setCancel(true);
            args.setCancelMessage(message);
            getView().showErrorNotification(message);
        }
    }

    /**
     * 保存前校验, 子类通过addErroMsg添加错误信息
     */
    protected void validate() {
    }

    protected void addErroMsg(String msg) {
        errorMsgs.add(msg);
    }

    protected Object getValue(String key) {
        return getModel().getValue(key);
    }

    /**
     * 目标业务实体的元数据; 未选目标业务实体时为null
     */
    protected MainEntityType getTargetEntity() {
        DynamicObject targetObj = (DynamicObject) getValue("targetobj");
        return targetObj == null ? null : EntityMetadataCache.getDataEntityType(targetObj.getString("number"));
    }

    /**
     * 字段映射: 目标字段 -> 来源字段, 取自colsmap中已选目标字段的行
     */
    protected Map<String, String> getColsMap() {
        Map<String, String> colsMap = new HashMap<>(16);
        for (DynamicObject row : getModel().getEntryEntity("colsmap")) {
            String targetCol = row.getString("targetobjcol");
            // Rows without a target column are skipped; when two rows name the same target, the
            // later row's source wins.
            if (StringUtils.isNotEmpty(targetCol)) {
                colsMap.put(targetCol, row.getString("sourcebillcol"));
            }
        }
        return colsMap;
    }
}
