/*
 * Drives the rule form plug-ins through FormView, the same way the example does, and checks what
 * each field edit, picker and dialog gives against the loaded data. Each case opens fresh views,
 * through open when it needs an orgid parameter. It then reads values, ids, mandatory flags and
 * notifications back through the small helpers below. Some cases change shared state on purpose:
 * the request context's login org and user, host rows, and saved rules.
 */
package kd.taxc.tcsd.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.list.BillList;

public class RuleFormsTest {
    /**
     * These two forms have the tax item that sets taxation and the sub tax item field.
     */
    private static final String[] TAXITEM_FORMS = {"tcsd_rule_ysht", "tcsd_rule_cqzysj"};
    private static final String[] FORMS = {"tcsd_rule_ysht", "tcsd_rule_cqzysj", "tcsd_rule_zjzb"};

    @Before
    public void load() throws Exception {
        // The data file is reloaded before each case, because cases save rules and remove host
        // rows.
        Host.load("example/data.json");
    }

    private static FormView open(String form, Object orgid) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgid);
        return FormView.open(form, params);
    }

    /**
     * Reads a header basedata field and returns the referenced row's id, or null when the field is
     * empty.
     */
    private static Object id(FormView view, String key) {
        Object value = view.getModel().getValue(key);
        return value == null ? null : ((DynamicObject) value).get("id");
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    public void newRuleTakesTheOrgidThenTheLoginOrgThenTheFirstOrg() throws Exception {
        FormView view = open("tcsd_rule_zjzb", 100L);
        assertEquals(100L, id(view, "org"));
        assertFalse(view.getFormShowParameter().getCustomParams().containsKey("orgid"));
        assertEquals(200L, id(open("tcsd_rule_ysht", "300"), "org"));
        RequestContext.get().setOrgId(400L);
        assertEquals(100L, id(open("tcsd_rule_cqzysj", 500L), "org"));
        RequestContext.get().setCurrUserId(2L);
        assertNull(id(open("tcsd_rule_ysht", 100L), "org"));
    }

    @Test
    public void declareTypeIsMandatoryWithSjjtAndFollowsTheTaxItem() throws Exception {
        FormView view = open("tcsd_rule_zjzb", 100L);
        assertFalse(mustInput(view, "declaretype"));
        view.edit("rulepurpose", "nssb,sjjt", 0);
        assertTrue(mustInput(view, "declaretype"));
        view.edit("rulepurpose", "nssb", 0);
        assertFalse(mustInput(view, "declaretype"));
        view.edit("taxitem", 11L, 0);
        assertEquals("aqsb", view.getModel().getValue("declaretype"));
    }

    @Test
    public void taxItemSetsTheTaxationAndATaxationChangeEmptiesTheRows() throws Exception {
        // Without a tax item, cqzysj opens with taxation aqhz. For each form, tax item 11 on org
        // 100 gives hdzs and removes the row added just before. On org 200 the same item leaves
        // aqhz.
        assertEquals("aqhz", open("tcsd_rule_cqzysj", 100L).getModel().getValue("taxation"));
        for (String form : TAXITEM_FORMS) {
            FormView verified = open(form, 100L);
            verified.getModel().createNewEntryRow("entryentity");
            verified.edit("taxitem", 11L, 0);
            assertEquals("hdzs", verified.getModel().getValue("taxation"));
            assertTrue(verified.getModel().getDataEntity().getDynamicObjectCollection("entryentity").isEmpty());
            FormView unverified = open(form, 200L);
            unverified.edit("taxitem", 11L, 0);
            assertEquals("aqhz", unverified.getModel().getValue("taxation"));
        }
    }

    @Test
    public void subTaxItemIsMandatoryFor02001AndFollowsItsParent() throws Exception {
        for (String form : TAXITEM_FORMS) {
            FormView view = open(form, 100L);
            view.edit("taxitem", 21L, 0);
            assertTrue(mustInput(view, "subtaxitem"));
            view.edit("subtaxitem", 22L, 0);
            view.edit("taxitem", 11L, 0);
            assertFalse(mustInput(view, "subtaxitem"));
            assertNull(view.getModel().getValue("subtaxitem"));
            view.edit("taxitem", 21L, 0);
            view.edit("subtaxitem", 22L, 0);
            view.edit("taxitem", null, 0);
            assertNull(view.getModel().getValue("subtaxitem"));
        }
    }

    @Test
    public void uncheckingSuitableClearsTheDeductionCode() throws Exception {
        for (String form : FORMS) {
            FormView view = open(form, 100L);
            view.edit("suitable", true, 0);
            view.edit("deductioncode", "D001", 0);
            view.edit("suitable", false, 0);
            assertEquals("", view.getModel().getValue("deductioncode"));
        }
    }

    @Test
    public void taxItemPickerKeepsTheFormsBranchesInTheRangeInForce() throws Exception {
        // The expected lists are indexed like FORMS. After the second tpo_tcsd_taxrate row is
        // removed, each form's picker returns null and shows a notice that no tax item is
        // available.
        List<List<Long>> listed = Arrays.asList(Arrays.asList(11L), Arrays.asList(21L, 22L), Arrays.asList(31L));
        for (int i = 0; i < FORMS.length; i++) {
            assertEquals(listed.get(i), ids(open(FORMS[i], 100L).pick("taxitem")));
        }
        Host.rows("tpo_tcsd_taxrate").remove(1);
        for (String form : FORMS) {
            FormView view = open(form, 100L);
            assertNull(view.pick("taxitem"));
            assertEquals(Collections.singletonList("无可用的“税目”信息，请联系管理员。"), view.getNotifications());
        }
    }

    @Test
    public void subTaxItemPickerListsTheTaxItemsChildren() throws Exception {
        // Before a tax item is chosen, the sub tax item picker returns null with a notice to pick
        // the tax item first. After tax item 21 it lists only 22.
        for (String form : TAXITEM_FORMS) {
            FormView view = open(form, 100L);
            assertNull(view.pick("subtaxitem"));
            assertEquals(Collections.singletonList("请先选择税目"), view.getNotifications());
            view.edit("taxitem", 21L, 0);
            assertEquals(Collections.singletonList(22L), ids(view.pick("subtaxitem")));
        }
    }

    @Test
    public void dataSourcePickerKeepsTheFormsRuleCodes() throws Exception {
        // On ysht, the table picker lists 52 and 53 with no tax item, and the table1 picker lists
        // 51, 52 and 53 after tax item 11. The other forms each list a single source.
        FormView ysht = open("tcsd_rule_ysht", 100L);
        assertEquals(Arrays.asList(52L, 53L), ids(ysht.pick("table")));
        ysht.edit("taxitem", 11L, 0);
        assertEquals(Arrays.asList(51L, 52L, 53L), ids(ysht.pick("table1")));
        assertEquals(Collections.singletonList(55L), ids(open("tcsd_rule_cqzysj", 100L).pick("table")));
        assertEquals(Collections.singletonList(56L), ids(open("tcsd_rule_zjzb", 100L).pick("table")));
    }

    @Test
    public void orgPickerListsThePermittedYhsTaxpayerOrgs() throws Exception {
        for (String form : FORMS) {
            assertEquals(Arrays.asList(100L, 200L), ids(open(form, 100L).pick("org")));
        }
    }

    @Test
    public void invoiceDataSourceKeepsADirectDataType() throws Exception {
        // The loop covers both grids: suffix "" is entryentity and "1" is entryentity1. Source 52
        // defaults to zjqs, and an attempt at jsflqs ends with zjqs again. Switching to source 51
        // lifts the limit. Each grid's refusal adds one notice, which is why the error appears
        // twice.
        FormView view = open("tcsd_rule_ysht", 100L);
        for (String suffix : new String[]{"", "1"}) {
            int row = view.getModel().createNewEntryRow("entryentity" + suffix);
            view.edit("table" + suffix, 52L, row);
            assertEquals("zjqs", view.getModel().getValue("datatype" + suffix, row));
            view.edit("datatype" + suffix, "zjjs", row);
            view.edit("datatype" + suffix, "jsflqs", row);
            assertEquals("zjqs", view.getModel().getValue("datatype" + suffix, row));
            view.edit("table" + suffix, 51L, row);
            view.edit("datatype" + suffix, "jsflqs", row);
            assertEquals("jsflqs", view.getModel().getValue("datatype" + suffix, row));
        }
        String error = "该数据源的取数方式只能选择直接取数或直接计数（数据源：增值税专用发票）。";
        assertEquals(Arrays.asList(error, error), view.getNotifications());
    }

    @Test
    public void textAmountFieldLocksTheDataTypeAtZjjs() throws Exception {
        FormView view = open("tcsd_rule_ysht", 100L);
        view.getModel().createNewEntryRow("entryentity1");
        // A first row is created beforehand, so the row under test is at index 1 and the row
        // argument is really checked.
        int row = view.getModel().createNewEntryRow("entryentity1");
        view.edit("table1", 52L, row);
        view.edit("amountfield1", 62L, row);
        assertEquals("zjjs", view.getModel().getValue("datatype1", row));
        assertFalse(view.isEnable("datatype1", row));
        view.edit("amountfield1", 61L, row);
        assertTrue(view.isEnable("datatype1", row));
        assertEquals("zjjs", view.getModel().getValue("datatype1", row));
    }

    @Test
    public void ruleSelectReturnsThePublicEnabledRulesOfTheOrg() throws Exception {
        // saved is indexed like FORMS. The cqzysj rule is saved on org 200, and a disabled public
        // ysht rule is saved too. Neither should appear in org 100's lists, which leaves ysht with
        // saved[0] only.
        Object[] saved = new Object[3];
        for (int i = 0; i < FORMS.length; i++) {
            FormView rule = open(FORMS[i], i == 1 ? 200L : 100L);
            rule.edit("ruletype", "public", 0);
            rule.edit("enable", true, 0);
            rule.save();
            saved[i] = rule.getModel().getValue("id");
        }
        FormView disabled = open("tcsd_rule_ysht", 100L);
        disabled.edit("ruletype", "public", 0);
        disabled.save();
        Map<String, Object> params = new HashMap<>();
        params.put("org", new JSONObject(Collections.singletonMap("id", 100L)));
        params.put("ruleentity", new JSONArray());
        params.put("current_tab", "zjzb");
        FormView select = FormView.open("tcsd_rule_select", params);
        assertEquals("zjzb", ((Tab) select.getControl("tabap")).getCurrentTab());
        assertEquals(Collections.singletonList(saved[0]), ids(((BillList) select.getControl("yshtpzlist")).getRows()));
        assertTrue(((BillList) select.getControl("cqzysjlist")).getRows().isEmpty());
        select.click("btnok");
        assertEquals(Collections.singletonList("请选择至少一条规则。"), select.getNotifications());
        assertFalse(select.isClosed());

        // With the zjzb rule preselected, OK succeeds untouched and returns empty arrays for the
        // other two types.
        JSONObject preselected = new JSONObject();
        preselected.put("type", "zjzb");
        preselected.put("ruleid", saved[2]);
        params.put("ruleentity", new JSONArray(Collections.singletonList(preselected)));
        select = FormView.open("tcsd_rule_select", params);
        select.click("btnok");
        Map<?, ?> result = (Map<?, ?>) select.getReturnData();
        assertEquals(0, ((Object[]) result.get("yshtpz")).length);
        assertEquals(0, ((Object[]) result.get("cqzysj")).length);
        assertEquals(Collections.singletonList(saved[2]), Arrays.asList((Object[]) result.get("zjzb")));
        assertTrue(select.isClosed());
    }
}
