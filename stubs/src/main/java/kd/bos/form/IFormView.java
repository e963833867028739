// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();

	<T extends Control> T getControl(String key);

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void showMessage(String message);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
			Map<Integer, String> btnNameMaps, String customValue);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateView(String key);
}
