/*
 * Looks up the write-off record bill's metadata, follows its inherit path to the parent record
 * template, and maps that template's entity name to a template type.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 核销记录工具
 */
public class WriteOffRecordHelper {

	/**
	 * 核销记录的模板类型：由记录单继承的记录模板决定
	 *
	 * @param recordTypeName 核销记录单据标识
	 * @return 模板类型
	 */
	public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String recordTypeName) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(recordTypeName);
		String inheritPath = dataEntityType.getInheritPath();
		// A bill with no inherit path, or one inheriting a template not named below, gets null.
		if(inheritPath != null) {
			// The inherit path is used as an entity id here, not as a name.
			dataEntityType = EntityMetadataCache.getDataEntityTypeById(inheritPath);
			// The quantity and amount templates of the left-right layout both give the left-right
			// type.
			if("msmod_leftrighwfrecordtpl".equals(dataEntityType.getName())
					|| "msmod_leftrtamounttpl".equals(dataEntityType.getName())) {
				return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT;
			}else if("msmod_updownwfrecordtpl".equals(dataEntityType.getName())
					|| "msmod_updownamounttpl".equals(dataEntityType.getName())) {
				return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
			}else if ("msmod_mainassisttpl".equals(dataEntityType.getName())) {
				return WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST;
			}
			
		}
		return null;
	}
}
