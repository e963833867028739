/*
 * Plain holder for one bill-generation request: an auto-generation relation, its write-off type
 * configuration and the source write-off objects. The fields start null and are set only through
 * the setters. The setter keeps the caller's list itself, so later changes to that list show
 * through the getter.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销自动生成单据的参数：按一条自动生成关系，由一组核销对象（来源行）生成目标单据
 */
public class AutoGeneratorParam {

    /**
     * 自动生成关系
     */
    private BillBotpConfig botp;

    /**
     * Write-off type configuration carried alongside the relation; nothing here checks that it
     * agrees with botp.
     */
    private WriteOffTypeConfig typeConfig;

    /**
     * 来源核销对象
     */
    private List<WriteOffObjectBase> writeOffObjects;

    public BillBotpConfig getBotp() {
        return botp;
    }

    public void setBotp(BillBotpConfig botp) {
        this.botp = botp;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public List<WriteOffObjectBase> getWriteOffObjects() {
        return writeOffObjects;
    }

    public void setWriteOffObjects(List<WriteOffObjectBase> writeOffObjects) {
        this.writeOffObjects = writeOffObjects;
    }
}
