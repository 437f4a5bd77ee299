/*
 * Checks the save path of the rule forms and the declare type lookup. Each rule comes from the
 * rule helper: a form opened with no parameters, given an org, a rule purpose, enable and one row
 * per data source. save returns the messages as "level: text" strings. A save with no messages
 * stores the data entity among the host rows, which the cases read back through Host.rows.
 */
package kd.taxc.tcsd.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Host;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcsd.business.rule.TaxitemService;
import kd.taxc.tcsd.opplugin.declare.DraftQueryListOp;

public class RuleSaveTest {
    private static final String UNUSABLE_ORG = "error: 当前“税务组织”未审核或不可用，无法执行当前操作。";
    private static final String YHS_SOURCE = "fatal: “印花税税源信息”数据源的“规则用途”仅限于“按次申报”税源的税金计提可用。";
    private static final String NO_DECLARE_TYPE = "error: “申报期限类型”未填写，请维护完整。";

    @Before
    public void load() throws Exception {
        Host.load("example/data.json");
    }

    /** An enabled rule form on the org, with a row per data source. */
    private static FormView rule(String form, long org, String rulepurpose, long... tables) throws Exception {
        // No orgid is passed, so the org is always set explicitly by the next edit.
        FormView view = FormView.open(form, Collections.emptyMap());
        view.edit("org", org, 0);
        view.edit("rulepurpose", rulepurpose, 0);
        view.edit("enable", true, 0);
        for (long table : tables) {
            view.edit("table", table, view.getModel().createNewEntryRow("entryentity"));
        }
        return view;
    }

    @Test
    public void eachSaveOperationStoresAValidRule() throws Exception {
        for (String form : new String[]{"tcsd_rule_ysht", "tcsd_rule_cqzysj", "tcsd_rule_zjzb"}) {
            FormView view = rule(form, 100L, "nssb", 56L);
            assertEquals(Collections.emptyList(), view.save());
            assertEquals(Collections.singletonList(view.getModel().getDataEntity()), Host.rows(form));
        }
    }

    @Test
    public void draftQueryListOpKeepsTheHostDefaults() {
        // A bare row with id 0 goes through the operation unchanged and is stored as is.
        DynamicObject row = new DynamicObject();
        row.set("id", 0L);
        assertEquals(Collections.emptyList(), Host.save(new DraftQueryListOp(), "tcsd_draft", Collections.singletonList(row)));
        assertEquals(Collections.singletonList(row), Host.rows("tcsd_draft"));
    }

    @Test
    public void unusableTaxOrgStopsEveryOtherCheck() throws Exception {
        // This org 300 rule also carries the sjjt purpose and yhs rows that give other messages
        // elsewhere, but only the org message comes back.
        FormView view = rule("tcsd_rule_ysht", 300L, "nssb,sjjt", 53L, 53L);
        assertEquals(Collections.singletonList(UNUSABLE_ORG), view.save());
        assertTrue(Host.rows("tcsd_rule_ysht").isEmpty());
    }

    @Test
    public void yhsTaxSourceUnderNssbIsFatalOnce() throws Exception {
        // Two yhs rows still give the fatal message once, followed by the declare type message.
        assertEquals(Arrays.asList(YHS_SOURCE, NO_DECLARE_TYPE), rule("tcsd_rule_cqzysj", 100L, "nssb,sjjt", 53L, 53L).save());
    }

    @Test
    public void sjjtWithoutDeclareTypeSkipsTheRowChecks() throws Exception {
        FormView view = rule("tcsd_rule_zjzb", 100L, "sjjt", 51L);
        view.edit("datatype", "jsflqs", 0);
        assertEquals(Collections.singletonList(NO_DECLARE_TYPE), view.save());
        view.edit("declaretype", "aqsb", 0);
        // Once declaretype is filled, the row checks run, and row 1's default zero rate is
        // reported.
        assertEquals(Collections.singletonList("fatal: 增值税税率需大于0：第1行。"), view.save());
    }

    @Test
    public void enabledRuleGetsVatRateAndDuplicateChecks() throws Exception {
        // The four rows on source 51 are built so that rows 1 and 3 (1-based) fail the rate check.
        // Rows 1 and 2 are reported as duplicates, while zjqs row 4, also at rate zero, gives no
        // message. With enable off, none of these checks run.
        FormView view = rule("tcsd_rule_ysht", 100L, "nssb", 51L, 51L, 51L, 51L);
        view.edit("datatype", "jsflqs", 0);
        view.edit("datatype", "jsflqs", 1);
        view.edit("vatrate", new BigDecimal("0.03"), 1);
        view.edit("amountfield", 61L, 1);
        view.edit("datatype", "cysldsqs", 2);
        view.edit("vatrate", new BigDecimal("0.00"), 2);
        view.edit("datatype", "zjqs", 3);
        assertEquals(Arrays.asList("fatal: 增值税税率需大于0：第1行。", "fatal: 增值税税率需大于0：第3行。",
                "fatal: 取数规则重复（第1行、第2行），请勿重复配置。"), view.save());
        view.edit("enable", false, 0);
        assertEquals(Collections.emptyList(), view.save());
    }

    @Test
    public void findDeclareTypeTakesTheYhsRowInForce() {
        // The dates are chosen to hit different rows: today gives aqsb, the end of 2021 an earlier
        // row with acsb, and 2017 falls before any effective date. Tax item 31 has no yhs row, and
        // org 999 returns no data.
        assertEquals("aqsb", TaxitemService.findDeclareType(100L, 11L, new Date()));
        assertEquals("acsb", TaxitemService.findDeclareType(100L, 11L, DateUtils.stringToDate("2021-12-31")));
        assertNull(TaxitemService.findDeclareType(100L, 11L, DateUtils.stringToDate("2017-12-31")));
        assertNull(TaxitemService.findDeclareType(100L, 31L, new Date()));
        assertNull(TaxitemService.findDeclareType(999L, 11L, new Date()));
    }
}
