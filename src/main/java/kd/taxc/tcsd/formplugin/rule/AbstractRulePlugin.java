/*
 * Base form plugin for rule documents, extended by concrete rule plugins. declaretype is mandatory
 * only when the rule purpose contains "sjjt", and this is reapplied after data binding and
 * whenever the purpose changes. A newly chosen tax item fills declaretype, and an entry's
 * datatype1 is forced to "zjjs" and locked when the chosen amount field is not numeric. setOrg and
 * orgBeforeF7 build the same list: organizations the current user may see whose "yhs" category is
 * enabled. setOrg picks a default org from that list, and orgBeforeF7 limits the org picker to it.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcsd.business.rule.TaxitemService;
import kd.taxc.tcsd.common.util.ValidateUtils;

public class AbstractRulePlugin extends AbstractBillPlugIn {
	@Override
	public void afterBindData(EventObject e) {
		//设置申报类型是否必录
		String rulepurpose=(String) this.getModel().getValue("rulepurpose");
		setDeclareTypeMustInput(rulepurpose);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("rulepurpose".equals(name)) {
			// Only the first change-set entry is read.
			String rulepurpose=(String) e.getChangeSet()[0].getNewValue();
			setDeclareTypeMustInput(rulepurpose);
		} else if ("taxitem".equals(name)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// The declare type is looked up for the current org and tax item as of the present
			// moment.
			String declareType = TaxitemService.findDeclareType(dataEntity.getLong("org.id"),
					dataEntity.getLong("taxitem.id"), new Date());
			this.getModel().setValue("declaretype", declareType);
		}
		/**
		 * 金额字段非数值类型时，datatype1 固定为 zjjs 且不可编辑
		 */
		if (Objects.equals("amountfield1", name)) {
			// amountfield1 lives in an entry row, and the row index limits the enable/disable
			// below to that row's datatype1.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			DynamicObject amount = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if(null == amount) {
				return;
			}
			DynamicObject table1Object = (DynamicObject) getModel().getValue("table1");
			if(table1Object == null) {
				return;
			}
			boolean numericType = ValidateUtils.isNumericType(table1Object.getString("entityname"), amount.getString("fieldname"));
			if(!numericType) {
				getModel().setValue("datatype1", "zjjs");
			}
			// Enabling when numeric means switching back to a numeric field unlocks datatype1
			// again.
			this.getView().setEnable(numericType, rowIndex, new String[] { "datatype1" });
		}
	}
	/**
	 * 设置申报类型是否必录
	 * @param rulepurpose:业务用途
	 */
	private void setDeclareTypeMustInput(String rulepurpose) {
		ComboEdit comboEdit = this.getControl("declaretype");
		// This is a substring test, so any purpose value containing "sjjt" makes declaretype
		// mandatory; a null purpose makes it optional.
		if(rulepurpose!=null && rulepurpose.contains("sjjt")) {
			comboEdit.setMustInput(true);
		}else {
			comboEdit.setMustInput(false);
		}
	}
	
	public void setOrg(Map<String, Object> customParams) {
		// The org is chosen only when an "orgid" custom parameter is present; otherwise the block
		// at the end is skipped and org stays as it is.
		Object createorg = customParams != null ? customParams.get("orgid") : null;
		// 组织权限过滤
		long userId = RequestContext.get().getCurrUserId();
		long loginOrg = RequestContext.get().getOrgId();
		List<Long> enableOrgs = TaxcCombineDataServiceHelper
				.queryTaxcOrgIdsByIsTaxpayerWithPerm(userId).getData();
		// 筛选类别 yhs 已启用的组织
		List<Long> orgs = new ArrayList<>();
		// An org is kept only when its category map entry is non-empty and its "yhs" flag is
		// exactly TRUE; missing, null or false flags exclude it.
		if (enableOrgs != null) {
			Map<Long, Map<String, Boolean>> categoryMap = TaxcMainDataServiceHelper
					.isTaxcMainCategoryEnableByOrgIds(enableOrgs)
					.getData();
			if (categoryMap != null) {
				for (Long orgId : enableOrgs) {
					if (EmptyCheckUtils.isNotEmpty(categoryMap.get(orgId))) {
						if (Boolean.TRUE.equals(categoryMap.get(orgId).get("yhs"))) {
							orgs.add(orgId);
						}
					}
				}
			}
		}
		// The priority is passed org, then login org, then the first qualifying org, then 0.
		// Example: passed org 100 is not in the list but login org 200 is, so 200 is set.
		if (null != createorg) {
			// 传入的组织可用时优先使用
			if (orgs.contains(Long.parseLong(createorg.toString()))) {
				this.getModel().setValue("org", createorg);
			} else if (orgs.contains(loginOrg)) { // 否则取当前登录组织
				this.getModel().setValue("org", loginOrg);
			} else if (orgs.size() > 0) { // 都不可用时默认取第一个
				this.getModel().setValue("org", orgs.get(0));
			} else {
				this.getModel().setValue("org", 0L);
			}
			// Removing "orgid" means a later call with the same map skips this block and does not
			// reset the org.
			customParams.remove("orgid");
		}
	}
	public void orgBeforeF7(BeforeF7SelectEvent evt) {
		// 组织权限过滤
		long userId = RequestContext.get().getCurrUserId();
		List<Long> enableOrgs = TaxcCombineDataServiceHelper
				.queryTaxcOrgIdsByIsTaxpayerWithPerm(userId).getData();
		// 筛选类别 yhs 已启用的组织
		List<Long> orgs = new ArrayList<>();
		if (enableOrgs != null) {
			Map<Long, Map<String, Boolean>> categoryMap = TaxcMainDataServiceHelper
					.isTaxcMainCategoryEnableByOrgIds(enableOrgs)
					.getData();
			if (categoryMap != null) {
				for (Long orgId : enableOrgs) {
					if (EmptyCheckUtils.isNotEmpty(categoryMap.get(orgId))) {
						if (Boolean.TRUE.equals(categoryMap.get(orgId).get("yhs"))) {
							orgs.add(orgId);
						}
					}
				}
			}
		}
		// The picker shows only the ids collected above, built the same way as in setOrg.
		QFilter idsFilter = new QFilter("id", "in", orgs);
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		// 添加过滤条件
		formShowParameter.getListFilterParameter().setFilter(idsFilter);
	}
}
