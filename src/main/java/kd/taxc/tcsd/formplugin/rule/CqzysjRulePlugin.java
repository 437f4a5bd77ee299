/*
 * Plugin for the "tcsd_rule_cqzysj" rule form, built on the shared rule plugin. On a new document
 * it sets taxation to "hdzs" when the org's yhs main-data row for the tax item is currently valid
 * and marked verified, and to "aqhz" otherwise; it then applies the default org. Changing taxation
 * empties the entry rows. Changing the tax item re-derives taxation, makes subtaxitem mandatory
 * only for number "02001", and clears a sub-item whose parent no longer matches. beforeF7Select,
 * registered for four fields in registerListener, sends each picker to its own filter method.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class CqzysjRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {

	public static final String TCSD_RULE_CQZYSJ = "tcsd_rule_cqzysj";
	private static final String RULE_TYPE_CODE = "RULE-CSD-DOC-0001";

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取默认数据
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// An id of 0 marks a document that has not been saved yet.
		Long id = (Long) this.getModel().getValue("id");
		// 新增单据时设置征收方式
		if (id == 0L && TCSD_RULE_CQZYSJ.equals(this.getModel().getDataEntityType().getName())
				&& !this.setTaxation(null)) {
			this.getModel().setValue("taxation", "aqhz");
		}
		this.setOrg(customParams);
				
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
		if(taxitem != null) {
			BasedataEdit subtaxitem = this.getControl("subtaxitem");
			// Only tax item number "02001" makes subtaxitem mandatory; the same rule is applied in
			// propertyChanged.
			subtaxitem.setMustInput("02001".equals(taxitem.getString("number")));
		}
	}

	/**
	 * itemId overrides the model's tax item, so propertyChanged can pass the newly chosen id. The
	 * method returns true only when it has set "hdzs"; on false taxation is left unchanged and
	 * callers set "aqhz".
	 */
	private boolean setTaxation(Long itemId) {
		Object org = this.getModel().getValue("org");
		Object taxitem = this.getModel().getValue("taxitem");
		if (org != null && taxitem != null) {

			Date now = new Date();
			// 组织
			Long orgId = ((DynamicObject) org).getLong("id");
			// 税目
			if (itemId == null) {
				itemId = ((DynamicObject) taxitem).getLong("id");
			}
			TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper
					.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
			if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
				// 按税目和有效日期筛选，取第一条
				String finalItemId = itemId.toString();
				// A row matches when its taxrate.id equals the item id as text, it is already
				// effective, and its expiry is empty or not yet passed. For example, a row
				// effective since last month with no expiry matches, and the first match wins.
				Optional<DynamicObject> present = taxResult.getData().get(0)
						.getDynamicObjectCollection("yhsentity").stream().filter(
								d -> d.getString("taxrate.id").equals(finalItemId))
						.filter(d -> d.getDate("effectivedate").compareTo(now) <= 0)
						.filter(d -> d.getDate("expirydate") == null
								|| d.getDate("expirydate").compareTo(now) >= 0)
						.findFirst();
				// A matching row with isverify false also returns false, which leads to "aqhz".
				if (present.isPresent() && present.get().getBoolean("isverify")) {
					this.getModel().setValue("taxation", "hdzs");
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit taxitem = this.getControl("taxitem");
		taxitem.addBeforeF7SelectListener(this);
		BasedataEdit subtaxitem = this.getControl("subtaxitem");
		subtaxitem.addBeforeF7SelectListener(this);
		BasedataEdit table = this.getControl("table");
		table.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The base handler runs first, so for a tax item change declaretype is already refilled
		// before taxation is re-derived below.
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if ("taxation".equals(name)) {
			// Every row of entryentity is deleted, not only rows that conflict with the new
			// method.
			this.getModel().deleteEntryData("entryentity");
		}
		if ("suitable".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			Boolean suitable = (Boolean)changeSet[0].getNewValue();
			// Unchecking suitable clears deductioncode. The cast assumes the new value is a
			// non-null Boolean.
			if(!suitable) {
				this.getModel().setValue("deductioncode", null);
			}
		}
		if("taxitem".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			if(changeSet[0].getNewValue() != null) {
				DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
				if(!this.setTaxation(newValue.getLong("id"))) {
					this.getModel().setValue("taxation", "aqhz");
				}
				String number = newValue.getString("number");
				BasedataEdit subtaxitemEdit = this.getControl("subtaxitem");
				subtaxitemEdit.setMustInput("02001".equals(number));
				DynamicObject subtaxitem = (DynamicObject)this.getModel().getValue("subtaxitem");
				// The sub-item is kept only when its parent number equals the new tax item's
				// number.
				if(subtaxitem != null
						&& !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
					//子税目的父级与所选税目不一致时清空
					this.getModel().setValue("subtaxitem", null);
				}
			}else {
				// Clearing the tax item also clears the sub-item.
				this.getModel().setValue("subtaxitem", null);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		// Properties other than these four get no picker filtering.
		switch (name) {
		case "org":
			orgBeforeF7(evt);
			break;
		case "taxitem":
			taxitemBeforeF7(evt);
			break;
		case "table":
			tableBeforeF7(evt);
			break;
		case "subtaxitem":
			subtaxitemBeforeF7(evt);
			break;
		default:
			break;
		}
	}

	private void subtaxitemBeforeF7(BeforeF7SelectEvent evt) {
		DynamicObject taxitem = (DynamicObject)this.getModel().getValue("taxitem");
		// Without a tax item the picker is cancelled with an error; otherwise it lists only
		// sub-items whose parent number is the tax item's number.
		if(taxitem == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择税目","CqzysjRulePlugin_1","taxc-tcsd",new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		listFilterParameter.setFilter(new QFilter("parent.number","=",taxitem.getString("number")));
	}

	private void tableBeforeF7(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(org != null) {
			// The picker is scoped to the chosen org when one is set.
			formShowParameter.setUseOrgId(org.getLong("id"));
		}
		QFilter filter = new QFilter("basedataid.billno","=",RULE_TYPE_CODE);
		// The allowed tables are the ids of tctb_datasource_pkrules records whose
		// basedataid.billno equals RULE_TYPE_CODE.
		DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[] {filter});
		formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
	}

	private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
		Date now = new Date();
		QFilter startDateFilter = new QFilter("startdate", "<=", now);
		QFilter endDateFilter = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", now));
		// This fetches one tax range that is currently valid (started and not ended). If none
		// exists the picker is cancelled with a tip. Its id is used only in the date-gated branch
		// below.
		DynamicObject taxrate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[] {startDateFilter,endDateFilter});
		if(taxrate == null) {
			this.getView().showTipNotification(ResManager.loadKDString("无可用的“税目”信息，请联系管理员。","CqzysjRulePlugin_0","taxc-tcsd",new Object[0]));
			evt.setCancel(true);
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		Date date = DateUtils.stringToDate("2022-08-01");
		listFilterParameter
				.setFilter(new QFilter("longnumber", "like", "1.02.%").or(new QFilter("longnumber", "like", "2.05.%")));
		QFilter treeFilter = new QFilter("number", "=", "1").or(new QFilter("number", "=", "2"))
				.or(new QFilter("number", "=", "02")).or(new QFilter("number", "=", "05"));
		// 自 2022-08-01 起按税目范围过滤
		if (now.compareTo(date) >= 0) {
			// This is added to the longnumber filter set above, so after the cutoff the list is
			// limited by both, while the tree keeps its number filter and adds the tax range.
			listFilterParameter.getQFilters().add(new QFilter("taxrange", "=", taxrate.getLong("id")));
			treeFilter.and(new QFilter("taxrange", "=", taxrate.getLong("id")) );
		}
		List<QFilter> treeFilters = Collections.singletonList(treeFilter);
		TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
		// The tree's filters are replaced by this single combined filter.
		treeFilterParameter.setQFilters(treeFilters);
	
	}


	

}
