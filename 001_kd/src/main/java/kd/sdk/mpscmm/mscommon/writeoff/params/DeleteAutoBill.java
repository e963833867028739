/*
 * Gathers, per reversed write-off record, the generated-bill groups to delete; callers fill the
 * list through its getter.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条核销记录反核销时需要删除的自动生成单据
 */
public class DeleteAutoBill {

    private List<AutoBillConf> autoBillConfigs = new ArrayList<>(16);

    /**
     * 返回内部列表本身，调用方可直接追加
     */
    public List<AutoBillConf> getAutoBillConfigs() {
        return autoBillConfigs;
    }
}
