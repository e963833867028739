// Stand-in for the host platform: starts a scenario. It loads the scenario's rows into the database, takes the
// one action the platform would take, and prints what came back and the rows of the entities it names.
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A scenario: {"user": id, "isv": "id", "data": {entity: [rows]},
 * "operation": {"entity", "key", "ids": [..] | "rows": [..], "option": {name: value}}, "print": [entity]}.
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
		JSONObject op = scenario.getJSONObject("operation");
		if (op != null) {
			printResult(operate(op), out);
		}
		JSONArray print = scenario.getJSONArray("print");
		for (int i = 0; print != null && i < print.size(); i++) {
			String entity = print.getString(i);
			out.println("== " + entity);
			for (DynamicObject obj : Store.get().loadAll(Meta.get(entity))) {
				out.println(JSON.toJSONString(Json.toJson(obj), SerializerFeature.WriteMapNullValue));
			}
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
