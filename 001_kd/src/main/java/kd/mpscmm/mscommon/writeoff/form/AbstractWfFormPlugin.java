package kd.mpscmm.mscommon.writeoff.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核销配置表单插件基类
 */
public abstract class AbstractWfFormPlugin extends AbstractFormPlugin {
}
