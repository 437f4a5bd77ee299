/*
 * Form plugin for editing a rule tied to a tax item, built on AbstractRulePlugin. propertyChanged
 * keeps dependent fields consistent. A new taxitem decides taxation through a main-data lookup of
 * the org's verified items, sets whether subtaxitem is required, and drops a subtaxitem that
 * belongs to another parent. Changes to table and datatype in entryentity or entryentity1 force
 * datatype zjqs for three listed data sources. beforeF7Select narrows the org, taxitem,
 * subtaxitem, table and table1 pickers; the table picker is restricted through the static
 * ruleCodes map, keyed by taxitem number.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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

public class YshtRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {

    /**
     * Rule code that is always included in the table picker filter, and the fallback when the
     * taxitem number has no entry in ruleCodes.
     */
    private static final String DEFAULT_RULE_CODE = "RULE-CSD-CON-0000";

    /**
     * Maps taxitem numbers to the rule code whose data-source rules the table picker offers. It is
     * filled once in the static block and read only by tableBeforeF7.
     */
    private static Map<String, String> ruleCodes = new HashMap<String, String>();

    static {
        ruleCodes.put("001", "RULE-CSD-CON-0001");
        ruleCodes.put("002", "RULE-CSD-CON-0002");
        ruleCodes.put("003", "RULE-CSD-CON-0003");
        ruleCodes.put("004", "RULE-CSD-CON-0004");
        ruleCodes.put("005", "RULE-CSD-CON-0005");
        ruleCodes.put("006", "RULE-CSD-CON-0006");
        ruleCodes.put("007", "RULE-CSD-CON-0007");
        ruleCodes.put("008", "RULE-CSD-CON-0008");
        ruleCodes.put("009", "RULE-CSD-CON-0009");
        ruleCodes.put("010", "RULE-CSD-CON-0010");
    }

    /**
     * Returns true and sets taxation to hdzs only when the org's first main-data record has a
     * yhsentity row for the item that is valid now and has isverify set. Otherwise it returns
     * false and leaves taxation alone. A null itemId falls back to the taxitem field's id. Both
     * org and taxitem must already be set on the model, even when itemId is given.
     */
    private boolean setTaxation(Long itemId) {
        Object org = getModel().getValue("org");
        Object taxitem = getModel().getValue("taxitem");
        if (org == null || taxitem == null) {
            return false;
        }
        Date now = new Date();
        Long orgId = ((DynamicObject) org).getLong("id");
        if (itemId == null) {
            itemId = ((DynamicObject) taxitem).getLong("id");
        }
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
        // Only the first record of the result is inspected; the query is made for a single org id.
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            String finalItemId = itemId.toString();
            // itemId is compared as a string against taxrate.id. A row is valid when effectivedate
            // is on or before now and expirydate is empty or on or after now. For example, a row
            // effective last year with no expiry qualifies, but one effective tomorrow does not.
            Optional<DynamicObject> present = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity").stream()
                    .filter(d -> d.getString("taxrate.id").equals(finalItemId))
                    .filter(d -> d.getDate("effectivedate").compareTo(now) <= 0)
                    .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(now) >= 0)
                    .findFirst();
            // A matching row without isverify still yields false, which makes the caller set
            // taxation to aqhz.
            if (present.isPresent() && present.get().getBoolean("isverify")) {
                getModel().setValue("taxation", "hdzs");
                return true;
            }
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

        // table1 is registered only when the form actually has that control; the other four
        // controls are assumed present.
        BasedataEdit table1 = this.getControl("table1");
        if (table1 != null) {
            table1.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // A taxitem already present on new data gets the same rule that propertyChanged applies:
        // subtaxitem is required only for number 02001.
        DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
        if (taxitem != null) {
            BasedataEdit subtaxitem = this.getControl("subtaxitem");
            subtaxitem.setMustInput("02001".equals(taxitem.getString("number")));
        }
        setOrg(params);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("taxation".equals(name)) {
            getModel().deleteEntryData("entryentity");
        }
        if ("taxitem".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet[0].getNewValue() != null) {
                DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
                // The new id is passed explicitly rather than read back from the model. When no
                // verified row is found, taxation falls back to aqhz.
                if (!setTaxation(newValue.getLong("id"))) {
                    getModel().setValue("taxation", "aqhz");
                }
                String number = newValue.getString("number");
                BasedataEdit subtaxitemEdit = this.getControl("subtaxitem");
                subtaxitemEdit.setMustInput("02001".equals(number));
                DynamicObject subtaxitem = (DynamicObject) getModel().getValue("subtaxitem");
                // A subtaxitem is kept only if its parent.number equals the new taxitem number.
                // For example, switching taxitem from 02001 to 01001 clears a subtaxitem under
                // 02001.
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    getModel().setValue("subtaxitem", null);
                }
            } else {
                // Clearing taxitem always clears subtaxitem and leaves taxation unchanged.
                getModel().setValue("subtaxitem", null);
            }
        }
        if ("suitable".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Boolean suitable = (Boolean) changeSet[0].getNewValue();
            if (!suitable) {
                // Turning suitable off clears deductioncode; turning it on keeps whatever code is
                // there.
                getModel().setValue("deductioncode", null);
            }
        }
        if (name.startsWith("table")) {
            // The key table maps to suffix "" and entryentity, and table1 maps to "1" and
            // entryentity1. The same code therefore serves both entries, acting on that entry's
            // current row.
            String suffix = getSuffixByOperateKey(name);
            int index = getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            DynamicObject table = (DynamicObject) getModel().getValue("table" + suffix, index);
            // 这三个数据源的取数方式只能选择直接取数或直接计数
            List<String> list = Arrays.asList("rim_inv_electric", "rim_inv_motor", "rim_inv_special");
            if (null != table && list.contains(table.getString("entityname"))) {
                // Choosing one of these sources forces that row's datatype to zjqs, whatever its
                // previous value was.
                getModel().setValue("datatype" + suffix, "zjqs", index);
            }
        }
        if (name.startsWith("datatype")) {
            String suffix = getSuffixByOperateKey(name);
            ChangeData[] changeSet = e.getChangeSet();
            String newDataType = (String) changeSet[0].getNewValue();
            // Only a choice other than zjqs or zjjs is checked, so the reset to zjqs below never
            // meets this condition again.
            if (!"zjqs".equals(newDataType) && !"zjjs".equals(newDataType)) {
                int index = getModel().getEntryCurrentRowIndex("entryentity" + suffix);
                DynamicObject table = (DynamicObject) getModel().getValue("table" + suffix, index);
                // 这三个数据源的取数方式只能选择直接取数或直接计数
                List<String> list = Arrays.asList("rim_inv_electric", "rim_inv_motor", "rim_inv_special");
                if (null != table && list.contains(table.getString("entityname"))) {
                    getModel().setValue("datatype" + suffix, "zjqs", index);
                    // The message names the offending data source by its bizname.
                    getView().showErrorNotification(String.format(ResManager.loadKDString("该数据源的取数方式只能选择直接取数或直接计数（数据源：%s）。",
                            "YshtRulePlugin_2", "taxc-tcsd", new Object[0]), table.get("bizname")));
                }
            }
        }
    }

    /**
     * Narrows the pickers of org, taxitem, table, table1 and subtaxitem.
     */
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
            case "table":
            // Both table pickers share one filter, because tableBeforeF7 does not depend on which
            // field fired.
            case "table1":
                tableBeforeF7(evt);
                break;
            case "subtaxitem":
                subtaxitemBeforeF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the subtaxitem picker until a taxitem is chosen, then lists only items whose
     * parent.number equals the taxitem number.
     */
    private void subtaxitemBeforeF7(BeforeF7SelectEvent evt) {
        DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
        if (taxitem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税目", "YshtRulePlugin_1",
                    "taxc-tcsd", new Object[0]));
            evt.setCancel(true);
            return;
        }

        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("parent.number", "=", taxitem.getString("number")));
    }

    /**
     * Scopes the table picker to the chosen org, if any. It limits the picker to the ids of
     * tctb_datasource_pkrules rows whose rule billno is either the taxitem's mapped code or
     * DEFAULT_RULE_CODE.
     */
    private void tableBeforeF7(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            formShowParameter.setUseOrgId(org.getLong("id"));
        }

        String number = null;
        DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
        if (taxitem != null) {
            number = taxitem.getString("number");
        }
        // A null or unmapped number yields DEFAULT_RULE_CODE. For example, number 003 gives
        // RULE-CSD-CON-0003, so the filter accepts 0003 and 0000; an unmapped number puts 0000 in
        // the list twice, which matches the same rows.
        String ruleCode = ruleCodes.getOrDefault(number, DEFAULT_RULE_CODE);
        // 按税目对应的规则编号及默认编号过滤
        QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(ruleCode, DEFAULT_RULE_CODE));
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
        formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
    }


    /**
     * 过滤税目
     * - 限定 1.01、2.04 下的税目
     * - 2022-08-01 起再按当前有效的税率范围过滤
     */
    private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
        Date now = new Date();
        QFilter startDateFilter = new QFilter("startdate", "<=", now);
        QFilter endDateFilter = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", now));
        // Looks up one tpo_tcsd_taxrate record valid now: started on or before now, and either
        // without an end or ending on or after now. Its id later scopes the items by taxrange.
        DynamicObject taxrate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id", new QFilter[]{startDateFilter, endDateFilter});

        // Without such a record, the picker is cancelled with a tip before any filter is built.
        if (taxrate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("无可用的“税目”信息，请联系管理员。",
                    "YshtRulePlugin_3", "taxc-tcsd", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        Date date = DateUtils.stringToDate("2022-08-01");


        // List rows are limited to long numbers under 1.01. or 2.04. The tree is limited to nodes
        // numbered 1, 2, 01 and 04, which are the path segments of those two prefixes.
        listFilterParameter.setFilter(new QFilter("longnumber", "like", "1.01.%").or(new QFilter("longnumber", "like", "2.04.%")));
        QFilter treeFilter = new QFilter("number", "=", "1").or(new QFilter("number", "=", "2")).or(new QFilter("number", "=", "01")).or(new QFilter("number", "=", "04"));
        // The comparison is inclusive, so from the fixed cut-off day itself onward, both list and
        // tree are also narrowed to the current taxrange.
        if (now.compareTo(date) >= 0) {
            listFilterParameter.getQFilters().add(new QFilter("taxrange", "=", taxrate.getLong("id")));
            treeFilter.and(new QFilter("taxrange", "=", taxrate.getLong("id")));
        }
        List<QFilter> treeFilters = Collections.singletonList(treeFilter);
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        treeFilterParameter.setQFilters(treeFilters);
    }

    /**
     * Strips the field prefix to get the entry suffix. For example, table1 and datatype1 give "1",
     * table and datatype give "", and any other key gives "".
     */
    private String getSuffixByOperateKey(String key) {
        String suffix = "";
        if (key.startsWith("table")) {
            suffix = key.replace("table", "");
        }
        if (key.startsWith("datatype")) {
            suffix = key.replace("datatype", "");
        }
        return suffix;
    }
}
