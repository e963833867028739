// Stand-in for the host platform: an open form. It runs its plug-ins' events as a user's actions raise them
// and records what they did (messages, forms shown, confirmations, visibility, page cache) for printing.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
	private final String entity;
	private final FormModel model;
	private final FormShowParameter parameter;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> pageCache = new LinkedHashMap<>();
	/** What the plug-ins did, in order: messages, forms shown, confirmations. */
	private final List<String> log = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<Object[]> confirms = new ArrayList<>();
	private final Map<String, Boolean> visible = new LinkedHashMap<>();
	private final Map<String, Boolean> enabled = new LinkedHashMap<>();

	/** Opens a form over the entity's row with the given plug-ins; registerListener runs, then the data event. */
	public FormView(String entity, DynamicObject data, FormShowParameter parameter, List<String> pluginClasses) {
		this.entity = entity;
		this.parameter = parameter;
		MainEntityType type = Meta.get(entity);
		model = new FormModel(type, data, this);
		for (String className : pluginClasses) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + className, e);
			}
		}
		plugins.forEach(p -> p.registerListener(new EventObject(this)));
	}

	/** The data events run with the model in init mode: values the plug-ins set there raise no propertyChanged. */
	public void fireCreateNewData() {
		fireDataEvent(p -> p.afterCreateNewData(new EventObject(this)));
	}

	public void fireLoadData() {
		fireDataEvent(p -> p.afterLoadData(new EventObject(this)));
	}

	public void fireCopyData() {
		fireDataEvent(p -> p.afterCopyData(new EventObject(this)));
	}

	private void fireDataEvent(java.util.function.Consumer<AbstractFormPlugin> event) {
		model.beginInit();
		plugins.forEach(event);
		plugins.forEach(p -> p.afterBindData(new EventObject(this)));
		model.endInit();
	}

	void propertyChanged(PropertyChangedArgs args) {
		plugins.forEach(p -> p.propertyChanged(args));
	}

	public void addClickListener(AbstractFormPlugin plugin, String... keys) {
		for (String key : keys) {
			clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
		}
	}

	// ---- the user's actions

	public void click(String key) {
		EventObject evt = new EventObject(getControl(key));
		clickListeners.getOrDefault(key, List.of()).forEach(p -> p.click(evt));
	}

	public void treeNodeClick(String key, String nodeId) {
		TreeView tree = getControl(key);
		TreeNodeEvent evt = new TreeNodeEvent(tree, null, nodeId);
		tree.getTreeNodeClickListeners().forEach(l -> l.treeNodeClick(evt));
	}

	/** Opens the F7 list of a base-data field; returns its parameter, or null when a listener cancelled it. */
	public ListShowParameter f7(String key) {
		BasedataEdit edit = getControl(key);
		ListShowParameter list = new ListShowParameter();
		list.setFormId(((BasedataProp) model.property(key)).getBaseEntityId());
		IDataEntityProperty p = model.property(key);
		int row = p.getParent() instanceof EntryType ? model.getEntryCurrentRowIndex(p.getParent().getName()) : -1;
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, p, row, list);
		for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
			l.beforeF7Select(evt);
		}
		log.add(evt.isCancel() ? "f7 " + key + " cancelled" : "f7 " + key + " opened with filters " + list.getListFilterParameter().getQFilters());
		return evt.isCancel() ? null : list;
	}

	/** The form shown with this action id closes and returns data to the plug-in that showed it. */
	public void closed(String actionId, Object returnData) {
		Object target = null;
		for (FormShowParameter shown : shownForms) {
			if (shown.getCloseCallBack() != null && actionId.equals(shown.getCloseCallBack().getActionId())) {
				target = shown.getCloseCallBack().getPlugin();
			}
		}
		ClosedCallBackEvent evt = new ClosedCallBackEvent(this, actionId, returnData);
		for (AbstractFormPlugin p : plugins) {
			if (target == null || target == p) {
				p.closedCallBack(evt);
			}
		}
	}

	/** The last confirmation shown with this callback id is answered; OK counts as Yes. */
	public void confirm(String callBackId, MessageBoxResult result) {
		Object[] shown = null;
		for (Object[] c : confirms) {
			if (((ConfirmCallBackListener) c[1]).getCallBackId().equals(callBackId)) {
				shown = c;
			}
		}
		MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBackId, result, shown == null ? null : (String) shown[2]);
		Object target = shown == null ? null : ((ConfirmCallBackListener) shown[1]).getPlugin();
		for (AbstractFormPlugin p : plugins) {
			if (target == null || target == p) {
				p.confirmCallBack(evt);
			}
		}
	}

	/**
	 * Runs a form operation: the plug-ins may cancel it in beforeDoOperation; then a "newentry" operation adds a
	 * row to its entry, others run on the data entity through the entity's operation of that key.
	 */
	public OperationResult operate(String opKey) {
		JSONObject op = Meta.operation(entity, opKey);
		String type = op == null ? opKey : op.getString("type");
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(opKey, type));
		for (AbstractFormPlugin p : plugins) {
			p.beforeDoOperation(before);
		}
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			result.setMessage(before.getCancelMessage());
			log.add("operation " + opKey + " cancelled: " + before.getCancelMessage());
			return result;
		}
		if ("newentry".equals(type)) {
			model.createNewEntryRow(op.getString("entry"));
		} else if (op != null) {
			result = OperationServiceHelper.executeOperate(opKey, entity, new DynamicObject[] { model.getDataEntity() }, OperateOption.create());
			log.add("operation " + opKey + (result.isSuccess() ? " succeeded" : " failed"));
			for (OperateErrorInfo info : result.getAllErrorInfo()) {
				log.add("  " + info);
			}
			if (result.isSuccess() && "save".equals(type)) {
				model.setDataChanged(false);
			}
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(new FormOperate(opKey, type), opKey, result);
		plugins.forEach(p -> p.afterDoOperation(after));
		return result;
	}

	// ---- IFormView

	public IDataModel getModel() {
		return model;
	}

	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	public IPageCache getPageCache() {
		return new IPageCache() {
			public String get(String key) {
				return pageCache.get(key);
			}

			public void put(String key, String value) {
				pageCache.put(key, value);
			}

			public void remove(String key) {
				pageCache.remove(key);
			}
		};
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			IDataEntityProperty p = Meta.get(entity).findProperty(k);
			JSONObject declared = Meta.file(entity).getJSONObject("controls");
			if (declared != null && "treeview".equals(declared.getString(k))) {
				return new TreeView(k, this);
			}
			if (Meta.get(entity).getAllEntities().containsKey(k)) {
				return new EntryGrid(k, this);
			}
			return p instanceof BasedataProp ? new BasedataEdit(k, this) : new Control(k, this);
		});
	}

	/**
	 * The shown form is only recorded in this stub; the platform opens it on the client. No form
	 * runs here, so its close has to be played later through closed with the callback's action id.
	 */
	public void showForm(FormShowParameter shown) {
		shownForms.add(shown);
		log.add("show form " + shown.getFormId() + " " + shown.getOpenStyle().getShowType()
				+ (shown.getCaption() == null ? "" : " \"" + shown.getCaption() + "\"")
				+ (shown.getCloseCallBack() == null ? "" : " callback " + shown.getCloseCallBack().getActionId())
				+ " params " + JSONObject.toJSONString(shown.getCustomParams()));
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	public void showTipNotification(String message) {
		log.add("tip: " + message);
	}

	public void showErrorNotification(String message) {
		log.add("error: " + message);
	}

	public void showSuccessNotification(String message) {
		log.add("success: " + message);
	}

	public void showMessage(String message) {
		log.add("message: " + message);
	}

	/**
	 * The detail, confirm types and button names are ignored in this stub, which logs the message
	 * and keeps the listener and custom value for a later confirm call; the platform shows them in
	 * a dialog on the client.
	 */
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			Map<Integer, String> btnNameMaps, String customValue) {
		confirms.add(new Object[] { message, listener, customValue });
		log.add("confirm " + (listener == null ? "" : listener.getCallBackId()) + " " + options + ": " + message);
	}

	/**
	 * Visibility is only recorded for state() in this stub; the platform's view shows or hides
	 * these controls on the client.
	 */
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	/**
	 * The enabled state is only recorded for state() in this stub; the platform's view locks or
	 * unlocks these controls on the client.
	 */
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	/**
	 * Empty in this stub, where nothing is drawn; the platform's view sends the model's current
	 * values to the client to refresh the page.
	 */
	public void updateView() {
	}

	/**
	 * Empty in this stub, like updateView(); the platform refreshes only the control with this key
	 * on the client.
	 */
	public void updateView(String key) {
	}

	/** What the plug-ins did, in order. */
	public List<String> getLog() {
		return log;
	}

	/** The view's state: visibility, enabled state and page cache. */
	public JSONObject state() {
		JSONObject state = new JSONObject(true);
		state.put("visible", visible);
		state.put("enabled", enabled);
		state.put("pageCache", pageCache);
		state.put("dataChanged", model.isDataChanged());
		return state;
	}
}
