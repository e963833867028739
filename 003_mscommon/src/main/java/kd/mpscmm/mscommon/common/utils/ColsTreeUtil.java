/*
 * Converts the return data of a closed dialog's callback event into a JSON array. Any parse
 * failure becomes a business exception whose localized message carries the parser's error text and
 * the raw data.
 */
package kd.mpscmm.mscommon.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 列树工具类
 */
public class ColsTreeUtil {
    /**
     * 解析返回的树数据
     * @param e 弹窗关闭后返回的事件
     *
     * @return JSON数组格式的树数据
     */
    @SdkDeprecated
	public static JSONArray parseReturnData(ClosedCallBackEvent e){
		Object returnData = e.getReturnData();
		try {
			// A non-String return value fails this cast inside the try, so it is reported through
			// the same business exception.
			return JSON.parseArray((String) returnData);
		}catch (Exception ex){
			throw new KDBizException(String.format(getMsgReturnDataFail(), ex.getMessage(),returnData));
		}
	}
	
    private static String getMsgReturnDataFail(){
        return ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。","ColsTreeUtil_0",
                "mpscmm-mscommon-common");
    }

}
