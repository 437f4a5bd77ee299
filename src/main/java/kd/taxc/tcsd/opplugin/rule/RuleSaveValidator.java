/*
 * Checks rules before they are saved, attaching errors to each entity instead of stopping the
 * loop. A rule whose tax organisation fails the main-data lookup gets no further checks. Rules
 * whose purpose includes nssb may not use the stamp-duty tax source table. Rules whose purpose
 * includes sjjt must have a declaration period type. Enabled rules that pass that last check then
 * go through the shared ValidateUtils checks.
 */
package kd.taxc.tcsd.opplugin.rule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcsd.common.util.ValidateUtils;

public class RuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject rule = dataEntity.getDataEntity();
            DynamicObject org = rule.getDynamicObject("org");
            // A null org skips this check; a failed lookup adds an error and moves on to the next
            // entity.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前“税务组织”未审核或不可用，无法执行当前操作。", "RuleSaveValidator_0", "taxc-tcsd"));
                continue;
            }
            String rulepurpose = rule.getString("rulepurpose");
            // 规则用途包含 nssb 时，数据源不允许使用“印花税税源信息”
            if (rulepurpose.contains("nssb")) {
                DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    if (entry != null && entry.getDynamicObject("table") != null
                            && "tcret_yhs_tax_source_info".equalsIgnoreCase(entry.getDynamicObject("table").getString("entityname"))) {
                        addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("“印花税税源信息”数据源的“规则用途”仅限于“按次申报”税源的税金计提可用。", "RuleSaveValidator_1", "taxc-tcsd"));
                        // One fatal message per rule is enough, so the scan stops at the first
                        // matching entry; the checks below still run.
                        break;
                    }
                }
            }
            // Because of the else, a rule missing its declaration type never reaches the detailed
            // checks, even when it is enabled.
            if (rulepurpose.contains("sjjt") && EmptyCheckUtils.isEmpty(rule.getString("declaretype"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“申报期限类型”未填写，请维护完整。", "RuleSaveValidator_2", "taxc-tcsd"));
            } else if (rule.getBoolean("enable")) {
                validate(dataEntity, rule);
            }
        }
    }

    private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
        // The rule is wrapped in a one-element list, and each returned map's message becomes a
        // fatal error on this entity.
        List<Map<String, Object>> errorList = ValidateUtils.validate(Collections.singletonList(rule));
        for (Map<String, Object> map : errorList) {
            addFatalErrorMessage(dataEntity, (String) map.get(ValidateUtils.KEY_MSG));
        }
    }

}
