// Stand-in for the host platform: runs an entity's operation as its metadata declares it: the op plug-ins'
// hooks in turn (with the handlers of the business-rule sets registered on the entity for this operation), the
// validators (entities with errors drop out), then in one transaction the field values the operation sets (as
// enable, submit or audit set a status) and the save or delete.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
		return executeOperate(operationKey, entity, Store.get().load(Meta.get(entity), Arrays.asList(pks)), option);
	}

	public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
		OperationResult result = new OperationResult();
		JSONObject op = Meta.operation(entity, operationKey);
		if (op == null) {
			return fail(result, "No operation " + operationKey + " on " + entity);
		}
		option = option == null ? OperateOption.create() : option;
		List<Object> pluginClasses = new ArrayList<>(array(op, "plugins"));
		pluginClasses.addAll(ruleHandlers(entity, operationKey));
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (Object className : pluginClasses) {
			AbstractOperationServicePlugIn plugin = newInstance(className.toString());
			plugin.initialize(option, result);
			plugins.add(plugin);
		}
		List<AbstractValidator> validators = new ArrayList<>();
		for (Object className : array(op, "validators")) {
			validators.add(newInstance(className.toString()));
		}
		PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
		AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.onPreparePropertys(prepare);
			plugin.onAddValidators(addValidators);
		}
		ExtendedDataEntity[] exts = new ExtendedDataEntity[dataEntities.length];
		for (int i = 0; i < exts.length; i++) {
			exts[i] = new ExtendedDataEntity(dataEntities[i], i);
		}
		List<DynamicObject> valid = new ArrayList<>();
		for (AbstractValidator validator : validators) {
			validator.initialize(entity, operationKey, option, exts);
			validator.validate();
			result.getAllErrorInfo().addAll(validator.getMessages());
		}
		for (ExtendedDataEntity ext : exts) {
			if (validators.stream().noneMatch(v -> v.hasError(ext.getDataEntityIndex()))) {
				valid.add(ext.getDataEntity());
			} else {
				result.setSuccess(false);
			}
		}
		if (valid.isEmpty()) {
			return fail(result, null);
		}
		DynamicObject[] objs = valid.toArray(new DynamicObject[0]);
		BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objs);
		for (AbstractOperationServicePlugIn plugin : plugins) {
			plugin.beforeExecuteOperationTransaction(before);
			if (before.isCancel()) {
				return fail(result, before.getCancelMessage());
			}
		}
		try (TXHandle tx = TX.requiresNew(operationKey)) {
			try {
				BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objs);
				plugins.forEach(p -> p.beginOperationTransaction(begin));
				String type = op.getString("type");
				JSONObject values = op.getJSONObject("set");
				for (int i = 0; values != null && i < objs.length; i++) {
					for (String field : values.keySet()) {
						objs[i].set(field, values.get(field));
					}
				}
				if ("save".equals(type)) {
					SaveServiceHelper.save(objs);
				} else if ("delete".equals(type)) {
					DeleteServiceHelper.delete(entity, Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
				}
				EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
				plugins.forEach(p -> p.endOperationTransaction(end));
			} catch (RuntimeException e) {
				tx.markRollback();
				return fail(result, e.getMessage() == null ? e.toString() : e.getMessage());
			}
		}
		for (DynamicObject obj : objs) {
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		AfterOperationArgs after = new AfterOperationArgs(operationKey, objs);
		plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
		return result;
	}

	/**
	 * The handler plug-ins of the business-rule sets that list this operation on the entity. A rule's handler
	 * class is named in the opbizrule.properties files of the parts on the class path (rule = class).
	 */
	private static List<String> ruleHandlers(String entity, String operationKey) {
		List<String> handlers = new ArrayList<>();
		Properties registered = new Properties();
		try {
			for (URL url : Collections.list(OperationServiceHelper.class.getClassLoader().getResources("opbizrule.properties"))) {
				try (InputStream in = url.openStream()) {
					registered.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (DynamicObject set : OpBizRuleSetReader.load(new QFilter("objecttype", "=", entity).toArray())) {
			String handler = registered.getProperty(set.getString("opbizrule"));
			if (handler != null && Arrays.asList(set.getString("operations").split(",")).contains(operationKey)) {
				handlers.add(handler);
			}
		}
		return handlers;
	}

	private static OperationResult fail(OperationResult result, String message) {
		result.setSuccess(false);
		if (message != null) {
			result.setMessage(message);
			result.getAllErrorInfo().add(new OperateErrorInfo(null, message, ErrorLevel.Error));
		}
		return result;
	}

	private static JSONArray array(JSONObject op, String key) {
		return op.getJSONArray(key) == null ? new JSONArray() : op.getJSONArray(key);
	}

	@SuppressWarnings("unchecked")
	private static <T> T newInstance(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}
}
