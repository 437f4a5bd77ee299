/*
 * Checks data-source rule documents and reports each problem as a map with a type, a message and,
 * for rate errors, the rule itself. validate walks the enabled rules and runs two checks on each
 * rule's entry rows: one flags zero VAT rates, the other compares every pair of rows on the
 * FIELDS_SETTING fields. isNumericType is separate: it reads an entity field's metadata to tell
 * whether the field holds a number.
 */
package kd.taxc.tcsd.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.enums.DataType;

public class ValidateUtils {
	
	public static final String KEY_TYPE = "type";
	public static final String KEY_RULE = "rule";
	public static final String KEY_MSG = "msg";
	/**
	 * Two entry rows count as a duplicate configuration only when every field named here matches.
	 */
	private static String[] FIELDS_SETTING = {"bizname","table","amountfield","datatype","absolute","datadirection","filtercondition"};
	private static String getErrorFormatAccounting() {
		return ResManager.loadKDString("取数规则重复（第%1$d行、第%2$d行），请勿重复配置。","ValidateUtils_2","taxc-tcsd",new Object[0]);
	}
	
	public static List<Map<String, Object>> validate(List<DynamicObject> currentRuleList){
		List<Map<String, Object>> result=new ArrayList<>();
		// Messages from all enabled rules are concatenated in list order, so a disabled rule adds
		// nothing even if its rows are invalid.
		for(int i=0;i < currentRuleList.size();i++) {
			DynamicObject currentRule = currentRuleList.get(i);
			if (!currentRule.getBoolean("enable")) {
				continue;
			}
			result.addAll(checkVatrate(currentRule));
			result.addAll(checkInOneRule(currentRule));
		}
		return result;
	}

	private static List<Map<String, Object>> checkInOneRule(DynamicObject rule) {
		List<Map<String, Object>> msgList=new ArrayList<>();
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		// Each unordered pair is compared once (j starts after i), so n rows give n(n-1)/2
		// comparisons. Three identical rows give three messages: rows 1-2, 1-3 and 2-3.
		for (int i = 0; i < entryentity.size(); i++) {
			for (int j = i + 1; j < entryentity.size(); j++) {
				DynamicObject entry1 = entryentity.get(i);
				DynamicObject entry2 = entryentity.get(j);
				compareAccounting(msgList, entry1, entry2, FIELDS_SETTING);
			}
		}

		return msgList;
	}

	private static void compareAccounting(List<Map<String, Object>> msgList, DynamicObject entry1, DynamicObject entry2,
			String[] fieldNames) {
		boolean equals = true;
		for (String field : fieldNames) {
			// A null value on entry1 is skipped, so that field counts as matching whatever entry2
			// holds. A pair differs only when entry1 has a non-null value that does not equal
			// entry2's.
			if (null != entry1.get(field) && !entry1.get(field).equals(entry2.get(field))) {
				equals = false;
				break;
			}
		}
		if (equals) {
			// Both rows are named by their seq values, and unlike checkVatrate no KEY_RULE entry
			// is added.
			String msg = String.format(getErrorFormatAccounting(), entry1.get("seq"),
					entry2.get("seq"));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_TYPE, "error");
			map.put(KEY_MSG, msg);
			msgList.add(map);
		}
	}
	public static List<Map<String, Object>> checkVatrate(DynamicObject rule) {
		List<Map<String, Object>> msgList=new ArrayList<>();
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < entryentity.size(); i++) {
			DynamicObject entry = entryentity.get(i);
			String dataType = entry.getString("datatype");
			// 仅这两种取数类型需校验增值税税率
			if(!(dataType.equals(DataType.JSFLQS.getCode()) || dataType.equals(DataType.CYSLDSQS.getCode()) )) {
				continue;
			}
			// The reported row is the 1-based position, so the entry at index 2 is reported as row
			// 3.
			if(BigDecimal.ZERO.compareTo(entry.getBigDecimal("vatrate"))==0) {
				Map<String, Object> map = new HashMap<>();
				map.put(KEY_TYPE, "error");
				map.put(KEY_RULE, rule);
				map.put(KEY_MSG, String.format(ResManager.loadKDString("增值税税率需大于0：第%d行。","ValidateUtils_1","taxc-tcsd",new Object[0]),i+1));
				msgList.add(map);
			}
		}
		return msgList;
	}
	
	public static boolean isNumericType(String tableName, String fieldName) {
		// The field is looked up by name on the cached entity metadata, and a field that does not
		// exist counts as non-numeric.
		IDataEntityProperty property = EntityMetadataCache.getDataEntityType(tableName).findProperty(fieldName);
		if(null == property) {
			return false;
		}
		// Only the simple class names BigDecimal, Integer and Long count as numeric, so String or
		// Date fields return false.
		String fieldType = property.getPropertyType().getSimpleName();
		return fieldType.equals("BigDecimal") || fieldType.equals("Integer") || fieldType.equals("Long");
	}
}
