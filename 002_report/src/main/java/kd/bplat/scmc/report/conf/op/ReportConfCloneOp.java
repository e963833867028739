/*
 * Clones report configurations together with the column-mapping and SQL-mapping records their
 * entries point to, inside the operation's transaction. beginOperationTransaction reloads the
 * selected configurations, collects the referenced mapping ids, and clones each configuration. It
 * then clones and saves the mapping records, keeping each clone in a map keyed by the original's
 * primary key. Last it rewires the cloned configurations' entries to those clones and saves them.
 * buildNewNo and setCreateInfo give every clone a prefixed number and the current user and time.
 */
package kd.bplat.scmc.report.conf.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 克隆功能
 */
public class ReportConfCloneOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		List<Object> ids = new ArrayList<>(datas.length);
		for (DynamicObject data : datas) {
			ids.add(data.getPkValue());
		}
		
		// Reloads full configurations by primary key, so the entry collections read below are
		// complete.
		DynamicObject[] allConf = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("scmc_report_conf").getDynamicObjectType());
		
		List<Object> colMapIds = new ArrayList<>(datas.length);
		List<Object> sqlMapIds = new ArrayList<>(datas.length);
		// One user and one timestamp are shared by every clone made in this call.
		DynamicObject user = UserServiceHelper.getCurrentUser("id");
		Date today = new Date();
		for (int i=0; i<allConf.length; i++) {
			// 分录主字段映射列
			DynamicObjectCollection srcs = allConf[i].getDynamicObjectCollection("srcentry");
			for (DynamicObject src : srcs) {
				DynamicObject colMap = src.getDynamicObject("colmap");
				if (colMap != null) {
					// Ids are taken from the loaded source before it is cloned, so they name the
					// existing mapping records.
					colMapIds.add(colMap.getPkValue());
				}
			}
			DynamicObjectCollection querySrcs = allConf[i].getDynamicObjectCollection("joinentry");
			for (DynamicObject querySrc : querySrcs) {
				DynamicObject sqlMap = querySrc.getDynamicObject("joinentity");
				if (sqlMap != null) {
					sqlMapIds.add(sqlMap.getPkValue());
				}
			}
			DynamicObject srcConf = allConf[i];
			// The clone replaces the array slot; srcConf keeps the original so the clone can point
			// back to it.
			allConf[i] = (DynamicObject) OrmUtils.clone(allConf[i], true, true);
			// 映射关系
			if (allConf[i].get("srcconfid") == null) {
				allConf[i].set("srcconfid", srcConf);
			}
		}
		// The same ISV id prefixes the numbers of all clones.
		final String isv = ISVService.getISVInfo().getId();
		// 获取所有列映射信息实体，复制到分录列映射字段
		DynamicObject[] allColMaps = BusinessDataServiceHelper.load(colMapIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("scmc_report_colmap").getDynamicObjectType());
		// Keyed by the original primary key, so several entries that name one column mapping all
		// get the same clone.
		Map<Object, DynamicObject> colMapEntityMap = new HashMap<>(allColMaps.length);
		for (int i = 0; i < allColMaps.length; i++) {
			Object colMapEntityId = allColMaps[i].getPkValue();
			// 修改为独立的编码
            DynamicObject colMap = (DynamicObject) OrmUtils.clone(allColMaps[i], true, true);
            colMapEntityMap.put(colMapEntityId, colMap);
            colMap.set("number", buildNewNo(isv, colMap.getString("number")));
            // 将“系统数据”标记设为0
            colMap.set("sysdata", "0");
            setCreateInfo(colMap, user, today);
            // 映射关系
            if (colMap.get("srcconfid") == null) {
            	// Same first-source rule as for configurations.
            	colMap.set("srcconfid", allColMaps[i]);
            }
            // 用克隆出的实体替换原始实体
            allColMaps[i] = colMap;
		}
		// 保存表字段配置
		SaveServiceHelper.save(allColMaps);
		
		// 获取所有SQL映射信息实体
		DynamicObject[] allSqlMaps = BusinessDataServiceHelper.load(sqlMapIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("scmc_rpt_joinentity").getDynamicObjectType());
		// key-原sqlmap主键， value-克隆出的sqlmap
		Map<Object, DynamicObject> sqlMapEntityMap = new HashMap<>(allSqlMaps.length);
		// Same cloning steps as for column mappings, without the srcconfid link.
		Object sqlMapEntityId=null;
		for (int i = 0; i < allSqlMaps.length; i++) {
			sqlMapEntityId = allSqlMaps[i].getPkValue();
            DynamicObject sqlMap = (DynamicObject) OrmUtils.clone(allSqlMaps[i], true, true);
            sqlMapEntityMap.put(sqlMapEntityId, sqlMap);
            sqlMap.set("number", buildNewNo(isv, sqlMap.getString("number")));
            // 将“系统数据”标记设为0
            sqlMap.set("sysdata", "0");
            setCreateInfo(sqlMap, user, today);
            allSqlMaps[i] = sqlMap;
		}
		// Both mapping sets are saved before the configurations, so the configurations saved last
		// point at stored records.
		SaveServiceHelper.save(allSqlMaps);

		// Works on the clones left in allConf by the first loop.
		for (DynamicObject conf : allConf) {
			conf.set("number", buildNewNo(isv, conf.getString("number")));
			// 将“系统数据”标记设为0
			conf.set("sysdata", "0");
			DynamicObjectCollection srcs = conf.getDynamicObjectCollection("srcentry");
			// 分录主字段映射列
			for (DynamicObject src : srcs) {
				DynamicObject colMap = src.getDynamicObject("colmap");
				if (colMap != null) {
					// Replaces the reference with the clone stored under that primary key in
					// colMapEntityMap.
					src.set("colmap", colMapEntityMap.get(colMap.getPkValue()));
				}
			}
			DynamicObjectCollection querySrcs = conf.getDynamicObjectCollection("joinentry");
			for (DynamicObject querySrc : querySrcs) {
				DynamicObject sqlMap = querySrc.getDynamicObject("joinentity");
				if (sqlMap != null) {
					// Same replacement, using the SQL-mapping clones.
					querySrc.set("joinentity", sqlMapEntityMap.get(sqlMap.getPkValue()));
				}
			}
			// Each cloned configuration is saved with status "0".
			conf.set("status", "0");
			setCreateInfo(conf, user, today);
		}
		
		SaveServiceHelper.save(allConf);
	}
	
	/**
	 * 构造新的编码，长度和格式符合要求
	 */
	private String buildNewNo(String isv, String no) {
		// With either value blank, the clone gets an empty number.
		if (StringUtils.isAnyBlank(isv, no)) {
			return "";
		}
		// For example, ISV "abc" and number "X01" give "abc_X01", and cloning that clone gives
		// "abc_abc_X01", so a clone of a clone gets a number of its own. The result is cut to 50
		// characters.
		String newNo = isv + "_" + no;
		return newNo.length() > 50 ? newNo.substring(0, 50) : newNo;
	}
	
	/**
	 * Overwrites the creator and modifier fields, and both dates, so the clone carries the current
	 * user and time instead of the source's.
	 */
	private void setCreateInfo(DynamicObject clonedObj, DynamicObject user, Date today) {
		clonedObj.set("creater", user);
		clonedObj.set("modifier", user);
		clonedObj.set("createdate", today);
		clonedObj.set("modifydate", today);
	}

}
