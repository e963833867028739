/*
 * Collects manual write-off settings from the form's extension plugins. Each plugin configured on
 * the view is resolved to an IWfManualExtService through WfPluginFactory, skipping the built-in
 * WfManualPlugin class and disabled plugins. For the write-off field, the last non-empty answer
 * wins; for the history-record parameter, the first non-blank answer wins.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.IFormView;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 无源单核销反写插件抽象
 *
 */
public class WfManualPluginExtHandler {
    /**
     * The form's own plugin class, excluded so it is never queried as an extension.
     */
    private final static String DEFAULT_CLASS ="kd.mpscmm.mscommon.writeoff.form.manual.WfManualPlugin";

    private final IFormView view;

    @SdkDeprecated
    public WfManualPluginExtHandler(IFormView view) {
        this.view = view;
    }

    /**
     * 取扩展插件自定义的核销字段，后面插件的结果覆盖前面的
     */
    @SdkDeprecated
    public String manualWriteOffField(Long writeOffTypeId, String suffix) {
        List<Plugin> plugins = getView().getFormShowParameter().getFormConfig().getPlugins();
        String field = null;
        // Plugins are visited in configured order, and each non-empty answer replaces the earlier
        // one. The method returns null if none answers.
        for (Plugin plugin : plugins) {
            IWfManualExtService pagePlugin = getServicePlugin(plugin);
            if(pagePlugin!=null){
                String customField = pagePlugin.manualWriteOffField(writeOffTypeId, suffix);
                if (StringUtils.isNotEmpty(customField)) {
                    field = customField;
                }
            }
        }
        return field;
    }

    public String viewHistoryRecordParam(){
        List<Plugin> plugins = getView().getFormShowParameter().getFormConfig().getPlugins();
        for(Plugin plugin : plugins){
            IWfManualExtService pagePlugin = getServicePlugin(plugin);
            if(pagePlugin!=null){
                String viewHistoryRecordParam = pagePlugin.viewHistoryRecordParam();
                // Returns as soon as one plugin answers, so later plugins are not asked.
                if(StringUtils.isNotBlank(viewHistoryRecordParam)){
                    return viewHistoryRecordParam;
                }
            }
        }
        return null;
    }

    private IWfManualExtService getServicePlugin(Plugin plugin){
        String className = plugin.getClassName();
        // Returns null for the default class or a disabled plugin, and callers skip such entries.
        if(!DEFAULT_CLASS.equals(className) && plugin.isEnabled()){
            return WfPluginFactory.getWfManualExtPlugin(className);
        }
        return null;
    }

    public IFormView getView() {
        return view;
    }
}
