/*
 * Form plugin for a selection dialog that shows three rule lists on the tabs of tabap. initialize
 * filters all three lists by the caller's org, by public rule type and by the enabled flag.
 * afterCreateNewData then preselects rows from the caller's ruleentity array and opens the
 * requested tab. On btnok, click collects the checked primary keys of each list into a map keyed
 * yshtpz, cqzysj and zjzb. It returns that map to the parent only when at least one list has a
 * selection.
 */
package kd.taxc.tcsd.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

// 规则选择：从三个规则列表中勾选规则并返回给父页面
public class RuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Custom-param key whose value is the key of the tab to activate when the dialog opens.
     */
    private static final String CURRENT_TAB = "current_tab";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{"btnok"});
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void initialize() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        JSONObject org = (JSONObject) params.get("org");
        // When no org param is passed, the filter compares org against 0L instead of dereferencing
        // a null JSONObject.
        QFilter orgFilter = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getLong("id"));
        QFilter typeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        // The same three filter instances go to every list, so each list is narrowed by identical
        // org, type and enable conditions.
        setFilter("yshtpzlist", orgFilter, typeFilter, enableFilter);
        setFilter("cqzysjlist", orgFilter, typeFilter, enableFilter);
        setFilter("zjzblist", orgFilter, typeFilter, enableFilter);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Neither ruleentity nor current_tab is null-checked, so the caller must pass both. Each
        // ruleentity element carries a type (yshtpz, cqzysj or zjzb) and a ruleid.
        JSONArray ruleentity = (JSONArray) params.get("ruleentity");
        // Each call scans the whole array and keeps only its own type. For example, an entry with
        // type cqzysj and ruleid 5 preselects key 5 only in cqzysjlist.
        selectRules(ruleentity, "yshtpzlist", "yshtpz");
        selectRules(ruleentity, "cqzysjlist", "cqzysj");
        selectRules(ruleentity, "zjzblist", "zjzb");

        Tab tabap = this.getControl("tabap");
        tabap.activeTab(params.get(CURRENT_TAB).toString());
    }

    /**
     * Preselects rows in one list from the entries whose "type" equals ruleType. Entries of other
     * types are skipped, and a repeated ruleid is added once per entry.
     */
    private void selectRules(JSONArray ruleentity, String billList, String ruleType) {
        BillList list = this.getControl(billList);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String type = jsonObject.getString("type");
            if (ruleType.equals(type)) {
                Long ruleid = jsonObject.getLong("ruleid");
                ListSelectedRow selectedRow = new ListSelectedRow(ruleid);
                listSelectedRowCollection.add(selectedRow);
            }
        }
        // This call is made even when no entry matched, in which case the collection passed is
        // empty.
        list.putSelectedRows(listSelectedRowCollection);
    }

    // 列表过滤
    private void setFilter(String billList, QFilter... filters) {
        // A fresh ListFilterParameter is built per list, and every passed filter is added to its
        // QFilter list before it is set.
        BillList list = getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter filter : filters) {
            filterParameter.getQFilters().add(filter);
        }
        list.setFilterParameter(filterParameter);
    }

    @Override
    public void click(EventObject evt) {

        Object source = evt.getSource();
        if (source instanceof Button) {
            if ("btnok".equals(((Button) source).getKey())) {
                // The map keys are the same strings that selectRules matches against each entry's
                // type.
                Map<String, Object[]> result = new HashMap<>();
                BillList yshtpzlist = this.getControl("yshtpzlist");
                ListSelectedRowCollection yshtpzrows = yshtpzlist.getSelectedRows();
                Object[] yshtpzids = yshtpzrows.getPrimaryKeyValues();
                result.put("yshtpz", yshtpzids);

                BillList cqzysjlist = this.getControl("cqzysjlist");
                ListSelectedRowCollection cqzysjrows = cqzysjlist.getSelectedRows();
                Object[] cqzysjids = cqzysjrows.getPrimaryKeyValues();
                result.put("cqzysj", cqzysjids);

                BillList zjzblist = this.getControl("zjzblist");
                ListSelectedRowCollection zjzbrows = zjzblist.getSelectedRows();
                Object[] zjzbids = zjzbrows.getPrimaryKeyValues();
                result.put("zjzb", zjzbids);

                // 至少选择一条规则
                if(yshtpzids.length == 0 && cqzysjids.length == 0 && zjzbids.length == 0) {
                    // With all three arrays empty, the dialog stays open and nothing is returned.
                    // For example, two checked yshtpz rules and nothing else passes the check,
                    // returning one two-element array and two empty ones.
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。",
                            "RuleSelectPlugin_1", "taxc-tcsd", new Object[0]));
                    return ;
                }
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }
}
