/*
 * Static helpers for the receipt-matching write-off code. They build localized failure text from
 * match, unmatch and receivables-service responses, check that Long ids are set, make a time-based
 * random Long, and hash a serializable object to hex SHA-256. The methods keep no state; the
 * logger is the only shared member.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;

public class CommonHelper {
	private CommonHelper() {
		throw new IllegalStateException("Utility class");
	}

	private static final Log log = LogFactory.getLog(CommonHelper.class);

	/**
	 * 获取随机long类型 时间戳+4位随机数
	 * 
	 * @return
	 */
	public static Long getRandomLong() {
		// The result is the millisecond clock with the rounded random suffix appended as decimal
		// digits. For example, nextDouble 0.25 gives a suffix of 1250, so the result is the clock
		// digits followed by 1250; the suffix always falls in 1000..2000.
		long time = System.currentTimeMillis();
		SecureRandom random = new SecureRandom();
		long round = Math.round((random.nextDouble() + 1) * 1000);
		String timeRound = time + "" + round;
		return Long.parseLong(timeRound);
	}

	/**
	 * 提示信息
	 * 
	 * @param writeOffResponse 返回
	 * @return 人类可用的错误信息
	 */
	public static String showMatchFailMsg(WriteOffResponse writeOffResponse) {
		// A null response only logs and returns a generic localized message. Otherwise the text
		// starts with the localized prefix. When details exist, each detail that has both a bill
		// number and a message adds "billno，msg。" and the others are skipped, so an empty list
		// leaves only the prefix. Without details, the top-level error message is appended
		// instead.
		if (writeOffResponse != null) {
			StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("匹配失败：", "CommonHelper_0",
					"mpscmm-mscommon-writeoff", new Object[0]));
			List<WriteOffResponse.Detail> details = writeOffResponse.getDetails();
			if (details != null) {
				for (WriteOffResponse.Detail detail : details) {
					String billno = detail.getBillno();
					String msg = detail.getErrMsg();
					if (StringUtils.isNotEmpty(msg) && StringUtils.isNotEmpty(billno)) {
						errMsg.append(billno);
						errMsg.append("，");
						errMsg.append(msg);
						errMsg.append("。");
					}
				}
			} else {
				errMsg.append(writeOffResponse.getErrMsg());
			}
			return errMsg.toString();
		} else {
			log.error("匹配调用收款单变更接口，返回值为空");
			return ResManager.loadKDString("匹配失败，请联系管理员处理。", "CommonHelper_1", "mpscmm-mscommon-writeoff",
					new Object[0]);
		}
	}

	/**
	 * 反匹配提示信息
	 * 
	 * @param writeOffResponse 返回
	 * @return 人类可用的错误信息
	 */
	public static String showCalMatchFailMsg(WriteOffResponse writeOffResponse) {
		// Builds the text the same way as showMatchFailMsg, but with the unmatch prefix and
		// fallback texts.
		if (writeOffResponse != null) {
			StringBuilder errMsg = new StringBuilder(ResManager.loadKDString("反匹配预收款失败：", "CommonHelper_2",
					"mpscmm-mscommon-writeoff", new Object[0]));
			List<WriteOffResponse.Detail> details = writeOffResponse.getDetails();
			if (details != null) {
				for (WriteOffResponse.Detail detail : details) {
					String billno = detail.getBillno();
					String msg = detail.getErrMsg();
					if (StringUtils.isNotEmpty(msg) && StringUtils.isNotEmpty(billno)) {
						errMsg.append(billno);
						errMsg.append("，");
						errMsg.append(msg);
						errMsg.append("。");
					}
				}
			} else {
				errMsg.append(writeOffResponse.getErrMsg());
			}
			return errMsg.toString();
		} else {
			log.error("反匹配调用收款单变更接口，返回值为空");
			return ResManager.loadKDString("反匹配失败，请联系管理员处理。", "CommonHelper_3", "mpscmm-mscommon-writeoff",
					new Object[0]);
		}
	}

	/**
	 * 判断id是否为空
	 * 
	 * @param ids id
	 * @return boolean
	 */
	public static boolean notNull(Long... ids) {
		// A zero id counts as unset, just like null. With no arguments the loop does not run and
		// the result is true.
		for (Long id : ids) {
			if (id == null || id.compareTo(0l) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 计算 SHA-256 哈希值
	 * 
	 * @param obj obj
	 * @return String
	 */
	public static String calculateObjectSHA(Object obj) {
		// 将对象序列化为字节数组
		StringBuilder hexString = new StringBuilder();
		try {
			// The object goes through Java serialization, so it must be serializable and the hash
			// follows its serialized form.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			oos.flush();
			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();
			// 计算字节数组的 SHA-256 哈希值
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(data);

			// 将字节数组转换为十六进制字符串
			for (byte b : digest) {
				// Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 digest
				// gives 64 characters.
				hexString.append(String.format("%02x", b));
			}
		} catch (Exception e) {
			// On failure the error is logged and the method returns what was built so far. That is
			// empty, because digits are appended only after a digest exists.
			log.error("ChangeListListPlugin : calculateObjectSHA error : " + e.getMessage());
		}

		return hexString.toString();
	}

	/**
	 * 对于应收接口工具调用时,返回错误信息
	 * 
	 * @param response
	 * @return String
	 */
	public static String getErrorMsg(WriteOffArResponse response) {
		String errMsg = "";
		// A null response or missing error info yields the localized default text.
		if (response != null && response.getErrorInfo() != null) {
			errMsg = response.getErrorInfo();
		} else {
			errMsg = ResManager.loadKDString("应收接口调用失败。", "CommonHelper_4", "mpscmm-mscommon-writeoff", new Object[0]);
		}
		return errMsg;
	}
}
