package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Launcher;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;

/**
 * The over-write-off check: a bill row is over-written-off when the absolute value of its main field (a bill field or a
 * formula) is below the absolute sum of all its saved snapshots, those of earlier write-offs included.
 */
class WFSnapshotContextTest {

	@BeforeAll
	static void data() throws IOException {
		try (InputStream in = WFSnapshotContextTest.class.getResourceAsStream("/flow-writeoff.json")) {
			Launcher.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
		}
	}

	/** Registers and saves a snapshot for each row of payable 30611 (5 and -4) with the given quantities, then checks. */
	private static List<String> writeOff(long typeId, String alias, String... qtys) {
		WriteOffTypeConfig type = WriteOffTypeConfig.buildById(typeId);
		List<WriteOffObject> rows = WriteOffGroupHelper.buildAutoWriteOffObjects(type, type.getBillConf(alias),
				BusinessDataServiceHelper.loadSingle(30611L, "ap_finapbill"));
		WFSnapshotContext context = new WFSnapshotContext(type);
		for (int i = 0; i < qtys.length; i++) {
			rows.get(i).getWriteOffObjectBase().setWriteOffNumber(new BigDecimal(qtys[i]));
			context.addSnapShot(rows.get(i).getWriteOffObjectBase());
		}
		context.saveWfSnapShoot();
		return context.checkPass().stream().map(WriteOffOverCheckResult::buildKey).collect(Collectors.toList());
	}

	@Test
	void overWriteOffIsTheRowValueBelowAllItsSnapshots() {
		try (TXHandle tx = TX.requiresNew()) {
			assertEquals(List.of(), writeOff(30201L, "30102", "3", "-4"));
			// 3 + 2 is still within 5; a later -1 takes the red row past -4
			assertEquals(List.of("ap_finapbill#detailentry.e_quantity#30611#306112"), writeOff(30201L, "30102", "2", "-1"));
			assertEquals(List.of("ap_finapbill#detailentry.e_quantity#30611#306111"), writeOff(30201L, "30102", "1"));
			// the formula main field (e_quantity * 2 = 10) has snapshots of its own
			assertEquals(List.of(), writeOff(30202L, "30104", "10"));
			assertEquals(1, writeOff(30202L, "30104", "0.5").size());
			tx.markRollback();
		}
		assertThrows(KDBizException.class, () -> new WFSnapshotContext(null).checkPass());
	}
}
