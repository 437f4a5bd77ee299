/*
 * Form plugin for editing a rule built on AbstractRulePlugin, following YshtRulePlugin with a
 * smaller set of fields. afterCreateNewData passes the custom params to setOrg. propertyChanged
 * clears deductioncode when suitable is switched off. beforeF7Select narrows three pickers: org;
 * taxitem, limited to items under 1.03. and 2.06. with a tax-rate record valid now; and table,
 * limited to data-source rules filed under RULE_TYPE_CODE.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ZjzbRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {
    /**
     * The only rule billno whose tctb_datasource_pkrules rows are offered in the table picker; no
     * per-taxitem code is used here.
     */
    private static final String RULE_TYPE_CODE = "RULE-CSD-BK-0000";
    /**
     * org, taxitem and table get this form as listener; beforeF7Select narrows each picker.
     */
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        setOrg(params);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("suitable".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Boolean suitable = (Boolean) changeSet[0].getNewValue();
            // Turning suitable off clears deductioncode; turning it on keeps the current code.
            if (!suitable) {
                getModel().setValue("deductioncode", null);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        switch (name) {
            case "org":
                orgBeforeF7(evt);
                break;
            case "taxitem":
                taxitemBeforeF7(evt);
                break;
            // There is no table1 or subtaxitem case here, so any other field opens its picker
            // without extra narrowing.
            case "table":
                tableBeforeF7(evt);
                break;
            default:
                break;
        }
    }
    /**
     * Scopes the table picker to the chosen org, if any, and to the ids of tctb_datasource_pkrules
     * rows filed under RULE_TYPE_CODE.
     */
    private void tableBeforeF7(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            formShowParameter.setUseOrgId(org.getLong("id"));
        }
        // 按规则编号过滤
        QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
        // The ids are queried first and then applied to the picker list as an id-in filter.
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
    }
    private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
        Date now = new Date();
        QFilter startDateFilter = new QFilter("startdate", "<=", now);
        QFilter endDateFilter = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", now));
        // Finds one tpo_tcsd_taxrate record valid now, whose id later serves as the taxrange
        // filter.
        DynamicObject taxrate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{startDateFilter, endDateFilter});

        // With no valid record, the picker is cancelled with a tip before any filter is set.
        if(taxrate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用的“税目”信息，请联系管理员。",
                    "ZjzbRulePlugin_0", "taxc-tcsd", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Date date = DateUtils.stringToDate("2022-08-01");
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();

        // Tree nodes 1, 2, 03 and 06 are the segments of the list prefixes 1.03. and 2.06., so the
        // tree and the list cover the same branches.
        listFilterParameter.setFilter(new QFilter("longnumber", "like", "1.03.%").or(new QFilter("longnumber", "like", "2.06.%")));
        QFilter treeFilter = new QFilter("number","=","1").or(new QFilter("number", "=", "2")).or(new QFilter("number", "=", "03")).or(new QFilter("number", "=", "06"));
        // The comparison is inclusive, so from the cut-off day itself onward, list and tree are
        // also restricted to the current taxrange.
        if(now.compareTo(date) >= 0) {
            listFilterParameter.getQFilters().add(new QFilter("taxrange", "=", taxrate.getLong("id")));
            treeFilter.and(new QFilter("taxrange", "=", taxrate.getLong("id")));
        }
        List<QFilter> treeFilters = Collections.singletonList(treeFilter);
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(treeFilters);
    }
}
