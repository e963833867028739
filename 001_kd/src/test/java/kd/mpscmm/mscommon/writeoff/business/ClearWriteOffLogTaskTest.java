/*
 * Runs the log clean-up task once over stub write-off and un-write-off logs dated relative to now,
 * then checks which headers survive and that a removed header's entry rows go with it.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Launcher;

/**
 * The scheduled clean-up of write-off and un-write-off logs.
 */
class ClearWriteOffLogTaskTest {

	/**
	 * Dates are computed at run time so each row's age is the same whenever the test runs.
	 */
	private static String daysAgo(int days) {
		return LocalDateTime.now().minusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	void failedLogsGoAfterThirtyDaysAndAllAfterOneHundredTwenty() {
		Launcher.load(JSON.parseObject("{'msmod_wf_nlog': ["
				+ "{'id': 1, 'errortype': 'B', 'createdate': '" + daysAgo(40) + "', 'entryentity': [{'taskname': 't'}]},"
				+ "{'id': 2, 'errortype': 'N', 'createdate': '" + daysAgo(40) + "'},"
				+ "{'id': 3, 'errortype': 'B', 'createdate': '" + daysAgo(5) + "'},"
				+ "{'id': 4, 'errortype': 'N', 'createdate': '" + daysAgo(130) + "'}],"
				+ "'msmod_unwflog': [{'id': 11, 'status': 'N', 'createdate': '" + daysAgo(40) + "'},"
				+ "{'id': 12, 'status': 'S', 'createdate': '" + daysAgo(40) + "'}, {'id': 13, 'status': 'S', 'createdate': '" + daysAgo(130) + "'}]}"));

		new ClearWriteOffLogTask().execute(RequestContext.get(), new HashMap<>());

		QFilter ours = new QFilter("id", "<", 20L);
		// Of the write-off logs, B at 40 days and N at 130 days are removed, while N at 40 and B
		// at 5 stay.
		assertEquals(List.of(2L, 3L), QueryServiceHelper.queryPrimaryKeys("msmod_wf_nlog", ours.toArray(), "id", -1));
		// Un-write-off logs go by status instead: N at 40 and S at 130 are removed, S at 40 stays.
		assertEquals(List.of(12L), QueryServiceHelper.queryPrimaryKeys("msmod_unwflog", ours.toArray(), "id", -1));
		// Only row 1 had the entry named t, so zero means its entries were deleted too.
		assertEquals(0, QueryServiceHelper.query("msmod_wf_nlog", "entryentity.taskname", null).stream().filter(r -> "t".equals(r.get("entryentity.taskname"))).count());
	}
}
