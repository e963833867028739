/*
 * Pushes source write-off objects through one auto-generation relation's conversion rule to build
 * unsaved target bills. generate first narrows the objects with the relation's filter expression
 * (filterSourceObjects), then collects their primary keys and asks the plugin factory for extra
 * push parameters. It calls ConvertServiceHelper.push and wraps the resulting bills and the
 * relation's settings in an AutoBill. A push failure is only recorded in the instance's
 * errorMessages, so the caller runs generate for every relation on one generator and then calls
 * check once to raise all failures together.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销自动生成单据：按自动生成关系的下推规则，由来源核销对象下推生成目标单据（未保存）。
 * 生成失败不立即中断，全部生成后由 {@link #check()} 统一报错。
 */
public class WriteOffBillGenerator {

    private static final Log logger = LogFactory.getLog(WriteOffBillGenerator.class);

    /**
     * 生成失败的信息
     */
    private List<String> errorMessages = new ArrayList<>(4);

    /**
     * 按一条自动生成关系生成单据：来源核销对象先经关系上的过滤条件过滤，再按下推规则下推
     *
     * @param param 生成参数
     * @return 生成结果；没有来源对象通过过滤或生成失败时为null
     */
    public AutoBill generate(AutoGeneratorParam param) {
        BillBotpConfig botp = param.getBotp();
        WriteOffTypeConfig typeConfig = param.getTypeConfig();
        // With a blank filter expression the caller's own list comes back unchanged, not a copy.
        List<WriteOffObjectBase> sourceObjects = filterSourceObjects(botp, param.getWriteOffObjects());
        // Nothing passing the filter is not a failure: null is returned and no message is added,
        // so check stays silent.
        if (sourceObjects.isEmpty()) {
            return null;
        }
        // 来源行：核销主字段在单据头时为单据id，否则为分录行id
        Set<Object> sourceIds = new LinkedHashSet<>(sourceObjects.size());
        // The LinkedHashSet drops repeated primary keys and keeps source order, so two objects on
        // the same row push that row only once.
        for (WriteOffObjectBase sourceObject : sourceObjects) {
            sourceIds.add(sourceObject.getPkValue());
        }
        Map<String, String> botpParams = WfPluginExtFactory.botpParams(sourceObjects, typeConfig);
        List<DynamicObject> bills;
        // Only KDBizException is caught and deferred; any other exception from push propagates at
        // once.
        try {
            bills = ConvertServiceHelper.push(botp.getSrcBillType(), botp.getTargetBillType(), botp.getBotpRule(), sourceIds, botpParams);
        } catch (KDBizException e) {
            logger.error("核销自动生成单据失败", e);
            // Collected messages are reported by check; this call just returns null, and later
            // relations still run.
            errorMessages.add(e.getMessage());
            return null;
        }
        // An empty push result also yields null without recording an error.
        if (bills.isEmpty()) {
            return null;
        }
        // The relation's settings travel with the bills because later steps use them: target
        // alias, whether to generate, delete flag, filter and rule.
        AutoBill autoBill = new AutoBill();
        autoBill.setAutoBill(bills);
        autoBill.setBillTypeKey(botp.getTargetBillAlias());
        autoBill.setNeedGenerate(botp.isNeedGenerate());
        autoBill.setDelete(botp.getDelete());
        autoBill.setFilterString(botp.getFilterString());
        autoBill.setBotpRule(botp.getBotpRule());
        return autoBill;
    }

    /**
     * 校验本生成器的全部生成结果，有失败时抛出异常
     */
    public void check() {
        // Messages are joined with ";" into {0}; for example, failures "A" and "B" produce one
        // exception carrying "A;B".
        if (!errorMessages.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("核销自动生成单据失败：{0}", "WriteOffBillGenerator_0",
                    "mpscmm-mscommon-writeoff", String.join(";", errorMessages)));
        }
    }

    /**
     * 自动生成关系的过滤条件（表达式，按核销对象所在单据行取值）不为空时，只保留满足条件的来源对象
     */
    private static List<WriteOffObjectBase> filterSourceObjects(BillBotpConfig botp, List<WriteOffObjectBase> writeOffObjects) {
        String filterString = botp.getFilterString();
        if (StringUtils.isBlank(filterString)) {
            return writeOffObjects;
        }
        List<WriteOffObjectBase> sourceObjects = new ArrayList<>(writeOffObjects.size());
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            // Each object is tested against the expression in the context of its own bill entity
            // type; objects that fail the test are dropped.
            if (ConditionHelper.checkHighCondition(filterString, writeOffObject, writeOffObject.getWFBillEntityType())) {
                sourceObjects.add(writeOffObject);
            }
        }
        return sourceObjects;
    }
}
