/*
 * Declares one step of a report data pipeline: it takes the previous data set and returns the
 * transformed one.
 */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algox.DataSetX;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表数据集转换: 接收上一步的数据集, 返回转换后的数据集
 */
@SdkPublic
public interface IDataXTransform {

	DataSetX doTransform(DataSetX srcData);
}
