/*
 * Builds execution sequence numbers from the current time to the millisecond plus a long id
 * generated for the t_msmod_wfseq table.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * 核销执行序号：一次核销或反核销执行一个序号，记录在执行日志和核销记录上
 */
public class WriteSeqHelper {

    /**
     * 序号表
     */
    private static final String SEQ_TABLE = "t_msmod_wfseq";

    /**
     * 生成新的执行序号：执行时间（毫秒）加全局唯一的数字，如 20240101120000000_1024
     *
     * @return 执行序号
     */
    public static String getSeq() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + "_" + DB.genLongId(SEQ_TABLE);
    }
}
