// Stand-in for the host platform: the base of operation validators; messages at Error level stop the entity's operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private String entityKey;
	private String operateKey;
	private OperateOption option;
	private final List<OperateErrorInfo> messages = new ArrayList<>();
	private final Set<Integer> failed = new HashSet<>();

	public abstract void validate();

	public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.option = option;
		this.dataEntities = dataEntities;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public List<OperateErrorInfo> getMessages() {
		return messages;
	}

	/** Whether an Error-level message was added for the entity at this index. */
	public boolean hasError(int dataEntityIndex) {
		return failed.contains(dataEntityIndex);
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		messages.add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), message, level));
		if (level != ErrorLevel.Warning) {
			failed.add(dataEntity.getDataEntityIndex());
		}
	}
}
