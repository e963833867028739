// Stand-in for the host platform: starts a scenario. It loads the scenario's rows into the database, takes the
// action (or actions in turn) the platform would take, and prints what came back and the rows of the entities it names.
package kd.bos.stub;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.kdtx.sdk.api.ECServiceInvoker;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A scenario: {"user": id, "isv": "id", "data": {entity: [rows]}, then one action, or several taken in turn on the same
 * database as "actions": [{action}, ..], each action one of:
 * "operation": {"entity", "key", "ids": [..] | "rows": [..], "option": {name: value}}, or
 * "form": {"entity", "id" (open saved) | "copy" (copy of saved) | "values" (new), "plugins", "appId", "params", "events": [
 * {"click": key} | {"treeNodeClick": tree, "node": id} | {"select": entry, "row": n} | {"selectRows": entry, "rows": [n..]} | {"set": key, "value": v, "row": n} | {"f7": key} |
 * {"closed": actionId, "data": returned} | {"confirm": callBackId, "result": "Yes|No|Cancel"} | {"operation": key}]};
 * or "task": {"class", "params": {name: value}} (a scheduled task),
 * or "service": {"name", "paramClass", "param": {...}} (a kdtx service called by its registered name),
 * and "print": [entity], whose rows are printed before the first action and after the last.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		run(JSON.parseObject(Files.readString(Path.of(args[0])), Feature.OrderedField), out);
	}

	public static void run(JSONObject scenario, PrintStream out) {
		if (scenario.containsKey("user")) {
			RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
		}
		if (scenario.containsKey("isv")) {
			System.setProperty("isv.id", scenario.getString("isv"));
		}
		load(scenario.getJSONObject("data"));
		JSONArray print = scenario.getJSONArray("print");
		printRows(print, " (before)", out);
		JSONArray actions = scenario.containsKey("actions") ? scenario.getJSONArray("actions") : new JSONArray(List.of(scenario));
		for (int i = 0; i < actions.size(); i++) {
			act(actions.getJSONObject(i), out);
		}
		printRows(print, "", out);
	}

	private static void act(JSONObject action, PrintStream out) {
		JSONObject op = action.getJSONObject("operation");
		if (op != null) {
			printResult(operate(op), out);
		}
		JSONObject task = action.getJSONObject("task");
		if (task != null) {
			runTask(task, out);
		}
		JSONObject service = action.getJSONObject("service");
		if (service != null) {
			callService(service, out);
		}
		JSONObject form = action.getJSONObject("form");
		if (form != null) {
			runForm(form, out);
		}
	}

	private static void printRows(JSONArray print, String suffix, PrintStream out) {
		for (int i = 0; print != null && i < print.size(); i++) {
			String entity = print.getString(i);
			out.println("== " + entity + suffix);
			for (DynamicObject obj : Store.get().loadAll(Meta.get(entity))) {
				out.println(JSON.toJSONString(Json.toJson(obj), SerializerFeature.WriteMapNullValue));
			}
		}
	}

	/** Calls a kdtx service by its registered name with the parameter built from JSON. */
	public static void callService(JSONObject service, PrintStream out) {
		try {
			// built as from JSON text, so a parameter class with only a constructor with arguments works too
			Object param = service.containsKey("paramClass") ? JSON.parseObject(service.getString("param"), Class.forName(service.getString("paramClass")))
					: service.get("param");
			Object response = ECServiceInvoker.invoke("launcher", "launcher", service.getString("name"), null, null, param);
			out.println("service " + service.getString("name") + " done" + (response == null ? "" : ": " + JSON.toJSONString(response)));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (RuntimeException e) {
			out.println("service " + service.getString("name") + " failed: " + e.getMessage());
		}
	}

	/** Saves the rows of each entity. */
	public static void load(JSONObject data) {
		if (data == null) {
			return;
		}
		for (String entity : data.keySet()) {
			SaveServiceHelper.save(rows(entity, data.getJSONArray(entity)));
		}
	}

	public static OperationResult operate(JSONObject op) {
		String entity = op.getString("entity");
		kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
		JSONObject vars = op.getJSONObject("option");
		if (vars != null) {
			vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
		}
		if (op.containsKey("rows")) {
			return OperationServiceHelper.executeOperate(op.getString("key"), entity, rows(entity, op.getJSONArray("rows")), option);
		}
		return OperationServiceHelper.executeOperate(op.getString("key"), entity, op.getJSONArray("ids").toArray(), option);
	}

	/** Runs a scheduled task with its parameters. */
	public static void runTask(JSONObject task, PrintStream out) {
		try {
			AbstractTask instance = (AbstractTask) Class.forName(task.getString("class")).getDeclaredConstructor().newInstance();
			JSONObject params = task.getJSONObject("params");
			instance.execute(RequestContext.get(), params == null ? new java.util.HashMap<>() : params);
			out.println("task " + task.getString("class") + " done");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} catch (RuntimeException e) {
			out.println("task " + task.getString("class") + " failed: " + e.getMessage());
		}
	}

	/** Opens the form and fires its events, printing what each did; then prints the form's values and state. */
	public static FormView runForm(JSONObject form, PrintStream out) {
		FormView view = openForm(form);
		int printed = 0;
		JSONArray events = form.getJSONArray("events");
		for (int i = 0; events != null && i <= events.size(); i++) {
			for (; printed < view.getLog().size(); printed++) {
				out.println("  " + view.getLog().get(printed));
			}
			if (i < events.size()) {
				out.println("> " + events.getJSONObject(i).toJSONString());
				fire(view, events.getJSONObject(i));
			}
		}
		out.println("== form values");
		out.println(JSON.toJSONString(Json.toJson(view.getModel().getDataEntity()), SerializerFeature.WriteMapNullValue));
		out.println("== form state");
		out.println(view.state().toJSONString());
		return view;
	}

	public static FormView openForm(JSONObject form) {
		String entity = form.getString("entity");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(entity);
		parameter.setAppId(form.getString("appId") == null ? Meta.get(entity).getAppId() : form.getString("appId"));
		if (form.getJSONObject("params") != null) {
			parameter.getCustomParams().putAll(form.getJSONObject("params"));
		}
		JSONArray plugins = form.containsKey("plugins") ? form.getJSONArray("plugins") : Meta.file(entity).getJSONArray("formPlugins");
		DynamicObject data;
		if (form.containsKey("id") || form.containsKey("copy")) {
			data = Store.get().load(Meta.get(entity), List.of(form.containsKey("id") ? form.get("id") : form.get("copy")))[0];
			if (form.containsKey("copy")) {
				data = (DynamicObject) OrmUtils.clone(data, true, true);
			}
		} else {
			data = Json.toObject(Meta.get(entity), form.getJSONObject("values") == null ? new JSONObject() : form.getJSONObject("values"));
		}
		parameter.setPkId(data.getPkValue());
		FormView view = new FormView(entity, data, parameter, plugins == null ? List.of() : plugins.toJavaList(String.class));
		if (form.containsKey("id")) {
			view.fireLoadData();
		} else if (form.containsKey("copy")) {
			view.fireCopyData();
		} else {
			view.fireCreateNewData();
		}
		return view;
	}

	public static void fire(FormView view, JSONObject event) {
		if (event.containsKey("click")) {
			view.click(event.getString("click"));
		} else if (event.containsKey("treeNodeClick")) {
			view.treeNodeClick(event.getString("treeNodeClick"), event.getString("node"));
		} else if (event.containsKey("select")) {
			view.getModel().setEntryCurrentRowIndex(event.getString("select"), event.getIntValue("row"));
		} else if (event.containsKey("selectRows")) {
			((EntryGrid) view.getControl(event.getString("selectRows"))).selectRows(event.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
		} else if (event.containsKey("set")) {
			view.getModel().setValue(event.getString("set"), event.get("value"), event.containsKey("row") ? event.getIntValue("row") : -1);
		} else if (event.containsKey("f7")) {
			view.f7(event.getString("f7"));
		} else if (event.containsKey("closed")) {
			Object data = event.get("data");
			view.closed(event.getString("closed"), data instanceof String || data == null ? data : JSON.toJSONString(data));
		} else if (event.containsKey("confirm")) {
			view.confirm(event.getString("confirm"), MessageBoxResult.valueOf(event.getString("result")));
		} else if (event.containsKey("operation")) {
			view.operate(event.getString("operation"));
		} else {
			throw new IllegalArgumentException("Unknown event " + event);
		}
	}

	private static DynamicObject[] rows(String entity, JSONArray json) {
		List<DynamicObject> rows = new ArrayList<>();
		for (int i = 0; i < json.size(); i++) {
			rows.add(Json.toObject(Meta.get(entity), json.getJSONObject(i)));
		}
		return rows.toArray(new DynamicObject[0]);
	}

	private static void printResult(OperationResult result, PrintStream out) {
		out.println("operation " + (result.isSuccess() ? "succeeded" : "failed") + ", success ids " + result.getSuccessPkIds());
		for (OperateErrorInfo info : result.getAllErrorInfo()) {
			out.println("  " + info);
		}
	}
}
