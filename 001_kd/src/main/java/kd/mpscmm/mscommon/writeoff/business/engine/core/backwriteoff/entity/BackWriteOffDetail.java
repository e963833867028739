package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>Description:后台冲销数据缓存</p>
 */
@SdkDeprecated
public class BackWriteOffDetail {

    /**
     * 自动生成的单据数据
     */
    private List<AutoGeneration> autoList;

    /**
     * 分录明细
     */
    private EntryBackWriteOffDetail detail;

    public List<AutoGeneration> getAutoList() {
        return autoList;
    }

    public void setAutoList(List<AutoGeneration> autoList) {
        this.autoList = autoList;
    }

    /**
     * The list is created on the first add, so it stays null until then; setAutoList replaces it
     * outright.
     */
    public void addAutoBill(AutoGeneration autoBill) {
        if (autoList == null) {
            autoList = new ArrayList<>();
        }
        autoList.add(autoBill);
    }

    /**
     * 自动生成的单据
     */
    public static class AutoGeneration {
        /**
         * Entity name of the generated bill, which create takes from the bill's data entity type.
         */
        private String billType;
        private String billNo;
        private Long billId;
        /**
         * 判断是否删除单据
         */
        private Boolean isDelete;
        /**
         *  过滤单据信息
         */
        private String filterString;
        /**
         * 下推规则
         */
        private String botpRule;

        /**
         * Takes the delete flag, filter string and push rule from the config, and the id, entity
         * name and bill number from the bill. The primary key must be a Long and the entity type a
         * BillEntityType, or the casts throw ClassCastException.
         */
        public static AutoGeneration create(DynamicObject bill, BillBotpConfig botp){
            Boolean delete = botp.getDelete();
            String filterString = botp.getFilterString();
            String botpRule = botp.getBotpRule();

            AutoGeneration autoGeneration = new AutoGeneration();
            String name = bill.getDataEntityType().getName();
            autoGeneration.setBillId((Long) bill.getPkValue());
            autoGeneration.setBillType(name);
            // getBillNo gives the name of the bill number field, and that field's value is then
            // read from the bill.
            String billNo = ((BillEntityType)bill.getDataEntityType()).getBillNo();
            autoGeneration.setBillNo(bill.getString(billNo));
            autoGeneration.setDelete(delete);
            autoGeneration.setFilterString(filterString);
            autoGeneration.setBotpRule(botpRule);
            return autoGeneration;
        }

        public String getBillType() {
            return billType;
        }

        public void setBillType(String billType) {
            this.billType = billType;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Boolean getDelete() {
            return isDelete;
        }

        public void setDelete(Boolean delete) {
            isDelete = delete;
        }

        public String getFilterString() {
            return filterString;
        }

        public void setFilterString(String filterString) {
            this.filterString = filterString;
        }

        public String getBotpRule() {
            return botpRule;
        }

        public void setBotpRule(String botpRule) {
            this.botpRule = botpRule;
        }
    }

    public EntryBackWriteOffDetail getDetail() {
        return detail;
    }

    public void setDetail(EntryBackWriteOffDetail detail) {
        this.detail = detail;
    }
}
