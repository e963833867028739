/*
 * Drives the reverse plug-in service through three modes set on BackWfParam. These are a named
 * plug-in class replayed for a write-off type, endWriteBack run on records serialized into the
 * record map, and caCalService for the cost accounting charge-off. Each call goes through the
 * shared helper and must return S. The test then reads the bills or cost records that the plug-in
 * changed.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.backwfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;

/**
 * The reverse plug-in service replays the named kdtx plug-in of the type, and the end write-back plug-ins on the
 * records serialized in its parameter, and the cost accounting charge-off of a charge-off.
 */
class BackWfPluginServiceTest {

	@Test
	void namedPluginUndoesItsWriteBackAndEndWriteBackRefreshesTheStatus() {
		// The inbound row is verified 5 of 10, and the record gives back 5 of it.
		Launcher.load(JSON.parseObject("{'bos_entityobject': [{'id': 'im_purinbill', 'number': 'im_purinbill'}],"
				+ "'im_purinbill': [{'id': 50211, 'billno': 'PI-1', 'billentry': [{'id': 50212, 'verifybaseqty': 5, 'unverifybaseqty': 5, 'verifystatus': 'partverified'}]}],"
				+ "'msmod_updownwfrecordt_inh': [{'id': 50201, 'wfseq': 'WF50201', 'writeofftypeid': 1363765058710014976,"
				+ " 'entry': [{'billtype': 'im_purinbill', 'billid': 50211, 'billentryid': 50212, 'qty': 5}]}]}"));
		BackWfParam param = WriteOffRecordDeleteServiceTest.recordParam(50201L);
		param.setTypeId(WriteOffTypeIdConst.HXLB_PUR);
		// The parameter value carries the class name of the plug-in to replay, and the type id is
		// set to the purchase type.
		param.setValue(ReWriteBackBillByPlugin.class.getName());

		assertEquals("S", WriteOffRecordDeleteServiceTest.call("BackWfPluginService", "msmod_backwf_plugin", param));
		DynamicObject entry = BusinessDataServiceHelper.loadSingle(50211L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
		assertEquals(0, entry.getBigDecimal("verifybaseqty").signum());
		// Reversing 5 moves verified 5 to 0 and unverified 5 to 10.
		assertEquals(10, entry.getBigDecimal("unverifybaseqty").intValue());

		BackWfParam endParam = new BackWfParam();
		endParam.setPluginMethodName("endWriteBack");
		endParam.setDbRout("scm");
		// The record map key takes the form typeId#entity, and the select fields list the
		// properties used to read the serialized record. ReWfBackWriteService splits both in the
		// same way.
		endParam.setSelectFields("billno,entry.billtype,entry.billid,entry.billentryid,entry.qty");
		DynamicObject record = BusinessDataServiceHelper.loadSingle(50201L, FlowBackWriteOffTest.RECORD);
		endParam.setRecordMap(Map.of(WriteOffTypeIdConst.HXLB_PUR + "#" + FlowBackWriteOffTest.RECORD,
				DynamicSerializeHelper.serializeTwo(new DynamicObject[] { record })));

		assertEquals("S", WriteOffRecordDeleteServiceTest.call("BackWfPluginService", "msmod_backwf_plugin", endParam));
		entry = BusinessDataServiceHelper.loadSingle(50211L, "im_purinbill").getDynamicObjectCollection("billentry").get(0);
		// With nothing verified left, the end write-back refreshes the status from partverified to
		// unverified.
		assertEquals("unverified", entry.getString("verifystatus"));
	}

	/** After a charge-off, the ledger rows of the charged records are charged off in cost accounting when it is on. */
	@Test
	void caCalServiceChargesOffTheCostLedger() {
		// Sets up an enabled inter-system call setting, a cost record tied to verify record 50223,
		// and red record 50224, whose verify date the charge-off is expected to copy.
		Launcher.load(JSON.parseObject("{'sbs_intersystemcallconf': [{'id': 50221, 'number': 'KC0001', 'enable': true}],"
				+ "'cal_costrecord': [{'id': 50222, 'verifyentity': 'cal_purwfrecord', 'verifyrecordid': 50223}],"
				+ "'cal_purwfrecord': [{'id': 50224, 'verifydate': '2024-03-05'}]}"));
		BackWfParam param = new BackWfParam();
		param.setPluginMethodName("caCalService");
		param.setBillNumber("cal_purwfrecord");
		param.setVerifyRecordIds(Set.of(50223L));
		param.setRedVerifyRecordIds(List.of(50224L));
		param.setParamMap(Map.of("remark", "charge off"));

		assertEquals("S", WriteOffRecordDeleteServiceTest.call("BackWfPluginService", "msmod_backwf_plugin", param));
		// The charge-off row is found through srccostrecordid pointing at cost record 50222. It
		// must carry the remark from the param map and the red record's verify date.
		DynamicObject chargeOff = QueryServiceHelper.queryOne("cal_costrecord", "chargeoff, remark, verifydate",
				new QFilter("srccostrecordid", "=", 50222L).toArray());
		assertEquals("charge off", chargeOff.getString("remark"));
		assertEquals("2024-03-05", new SimpleDateFormat("yyyy-MM-dd").format(chargeOff.getDate("verifydate")));
	}
}
