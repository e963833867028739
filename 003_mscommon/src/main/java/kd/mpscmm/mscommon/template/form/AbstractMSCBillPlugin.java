package kd.mpscmm.mscommon.template.form;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 供应链公共单据编辑插件基类
 */
public abstract class AbstractMSCBillPlugin extends AbstractBillPlugIn {
}
