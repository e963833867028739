// Stand-in for the host platform: the configuration of a form: its plug-ins, as its metadata lists them ("formPlugins").
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.plugin.Plugin;
import kd.bos.stub.Meta;

public class FormConfig {
	private final List<Plugin> plugins = new ArrayList<>();

	public FormConfig(String formId) {
		JSONArray classes = Meta.file(formId).getJSONArray("formPlugins");
		for (int i = 0; classes != null && i < classes.size(); i++) {
			plugins.add(new Plugin(classes.getString(i), true));
		}
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}
}
