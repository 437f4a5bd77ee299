/*
 * Runs every rule form end to end against the host data, the way the host would. Each rule form is
 * opened with an orgid and edited field by field, and the printed values show how it reacts. The
 * rules are then saved, and the saved rules are picked in the rule select dialog. The three rule
 * views stay open after their steps, because the select dialog later reads their saved ids from
 * them. The last step runs the draft query list operation on its own.
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.taxc.tcsd.opplugin.declare.DraftQueryListOp;

/**
 * The start. It plays the host's part: loads the host's data (example/data.json), opens each rule
 * form with an orgid as the host does, acts as a user would, saves, then picks the saved rules in
 * the rule select dialog. Each step prints what it gives.
 */
public class RuleFormsExample {
    public static void main(String[] args) throws Exception {
        // Standard output is re-wrapped as UTF-8 with autoflush, so the host's non-ASCII texts
        // print intact whatever the platform charset is.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        // The data file is loaded before any form is opened, because forms, pickers and saves all
        // read it. The tests do the same before each case.
        Host.load("example/data.json");

        step("J2 ysht rule form opened with orgid 100");
        FormView ysht = FormView.open("tcsd_rule_ysht", params("orgid", 100L));
        show(ysht, "org");
        System.out.println("  custom params left: " + ysht.getFormShowParameter().getCustomParams());
        step("J9 org picker");
        ysht.pick("org");
        step("J3 rulepurpose sjjt makes declaretype mandatory");
        ysht.edit("rulepurpose", "sjjt", 0);
        mustInput(ysht, "declaretype");
        step("J6 tax item picker");
        ysht.pick("taxitem");
        step("J3 J4 tax item 001 chosen: declaretype, taxation (org 100 verified), sub tax item optional");
        ysht.edit("taxitem", 11L, 0);
        show(ysht, "declaretype", "taxation");
        mustInput(ysht, "subtaxitem");
        step("J7 sub tax item picker");
        ysht.pick("subtaxitem");
        step("J8 data source picker");
        ysht.pick("table");
        step("J10 invoice data source on the second grid, then a data type it may not have");
        // createNewEntryRow returns the new row's index, and every later edit on that grid passes
        // it as the row argument.
        int row = ysht.getModel().createNewEntryRow("entryentity1");
        ysht.edit("table1", 52L, row);
        show(ysht, "datatype1");
        // RuleFormsTest expects data source 52 to refuse jsflqs and keep zjqs, with a notice, so
        // the two show calls should print the same value.
        ysht.edit("datatype1", "jsflqs", row);
        show(ysht, "datatype1");
        step("J11 a text amount field locks datatype1 at zjjs, a numeric one unlocks it");
        // The test expects amount field 62 to set datatype1 to zjjs and disable it. Field 61
        // enables it again but leaves zjjs in place.
        ysht.edit("amountfield1", 62L, row);
        System.out.println("  datatype1 = " + ysht.getModel().getValue("datatype1") + ", enabled " + ysht.isEnable("datatype1", row));
        ysht.edit("amountfield1", 61L, row);
        System.out.println("  datatype1 enabled " + ysht.isEnable("datatype1", row));
        step("J5 suitable unchecked clears deductioncode");
        ysht.edit("suitable", true, 0);
        ysht.edit("deductioncode", "D001", 0);
        ysht.edit("suitable", false, 0);
        show(ysht, "deductioncode");
        step("J1 save of an enabled public rule with a zero vat rate and two like rows");
        ysht.edit("enable", true, 0);
        ysht.edit("ruletype", "public", 0);
        // This builds two rows that share table, amount field and data type; only the vat rate
        // differs, and the first rate is zero. RuleSaveTest expects an enabled rule to get a rate
        // message for such a row and a duplicate message for such a pair.
        for (String vatrate : new String[]{"0", "0.03"}) {
            row = ysht.getModel().createNewEntryRow("entryentity");
            ysht.edit("table", 51L, row);
            ysht.edit("amountfield", 61L, row);
            ysht.edit("datatype", "jsflqs", row);
            ysht.edit("vatrate", new BigDecimal(vatrate), row);
        }
        // The messages that save returns are not printed here.
        ysht.save();
        step("J1 vat rate and second row's data type mended, saved again");
        // Row 0 gets a nonzero rate and row 1 a different data type, so the two rows no longer
        // match before the second save.
        ysht.edit("vatrate", new BigDecimal("0.03"), 0);
        ysht.edit("datatype", "zjqs", 1);
        ysht.save();

        step("J2 cqzysj rule form opened with orgid 300 (yhs not enabled): the login org");
        // RuleFormsTest expects orgid 300 to fall back to the login org, which is 200 in the
        // loaded data. So org and taxation show that org, not 300.
        FormView cqzysj = FormView.open("tcsd_rule_cqzysj", params("orgid", 300L));
        show(cqzysj, "org", "taxation");
        step("J6 tax item picker");
        cqzysj.pick("taxitem");
        step("J4 tax item 02001 chosen: taxation (org 200 not verified), sub tax item mandatory");
        // Tax item 21 is the one whose sub tax item the tests expect to be mandatory.
        cqzysj.edit("taxitem", 21L, 0);
        show(cqzysj, "taxation");
        mustInput(cqzysj, "subtaxitem");
        step("J7 sub tax item picker, and one chosen");
        cqzysj.pick("subtaxitem");
        cqzysj.edit("subtaxitem", 22L, 0);
        step("J4 a taxation change empties entryentity");
        cqzysj.getModel().createNewEntryRow("entryentity");
        cqzysj.edit("taxation", "hdzs", 0);
        System.out.println("  entryentity rows: " + cqzysj.getModel().getDataEntity().getDynamicObjectCollection("entryentity").size());
        step("J4 the tax item cleared clears the sub tax item");
        // A null edit clears the tax item, and the test expects the sub tax item to follow it to
        // null.
        cqzysj.edit("taxitem", null, 0);
        show(cqzysj, "subtaxitem");
        step("J8 data source picker");
        cqzysj.pick("table");
        step("J1 save");
        cqzysj.edit("enable", true, 0);
        cqzysj.edit("ruletype", "public", 0);
        cqzysj.save();

        step("J2 zjzb rule form opened with orgid 100");
        FormView zjzb = FormView.open("tcsd_rule_zjzb", params("orgid", 100L));
        step("J6 tax item picker, and J8 data source picker");
        zjzb.pick("taxitem");
        zjzb.pick("table");
        step("J1 save on org 300, whose tax record is not audited");
        // RuleSaveTest expects a save on org 300 to give only the unusable tax org message, with
        // no other checks and nothing stored.
        zjzb.edit("org", 300L, 0);
        zjzb.save();
        step("J1 save on org 100 with rulepurpose nssb,sjjt, no declaretype, the yhs tax source twice");
        zjzb.edit("org", 100L, 0);
        zjzb.edit("rulepurpose", "nssb,sjjt", 0);
        // There are two rows on source 53 under nssb,sjjt with no declaretype. The test expects
        // the yhs source message only once, then the missing declare type message.
        for (int i = 0; i < 2; i++) {
            zjzb.edit("table", 53L, zjzb.getModel().createNewEntryRow("entryentity"));
        }
        zjzb.save();
        step("J1 rulepurpose nssb, the rows on the ledger source, saved");
        // Both rows move to source 56 and the second row takes a different data type, so the
        // enabled rule has no yhs row and no duplicate pair.
        zjzb.edit("rulepurpose", "nssb", 0);
        zjzb.edit("table", 56L, 0);
        zjzb.edit("table", 56L, 1);
        zjzb.edit("datatype", "zjqs", 1);
        zjzb.edit("enable", true, 0);
        zjzb.edit("ruletype", "public", 0);
        zjzb.save();

        step("J12 rule select dialog for org 100, nothing preselected, OK");
        // The select dialog takes org as a JSON object with an id, ruleentity as an array of
        // {type, ruleid} entries for preselection, and current_tab naming the tab to open.
        Map<String, Object> params = params("org", new JSONObject(Collections.singletonMap("id", 100L)));
        params.put("ruleentity", new JSONArray());
        params.put("current_tab", "yshtpz");
        FormView select = FormView.open("tcsd_rule_select", params);
        // The tests expect each list to hold only the org's public enabled rules. The cqzysj rule,
        // saved on the login org, should not appear in any list for org 100.
        for (String list : new String[]{"yshtpzlist", "cqzysjlist", "zjzblist"}) {
            BillList billList = select.getControl(list);
            System.out.println("  " + list + " lists ids " + billList.getRows().stream().map(rule -> rule.get("id")).collect(Collectors.toList()));
        }
        // With nothing ticked, the test expects a notice asking for at least one rule, and the
        // dialog stays open.
        select.click("btnok");
        System.out.println("  closed " + select.isClosed());
        step("J12 opened again with the zjzb rule preselected on tab zjzb; the ysht rule ticked, OK");
        JSONObject preselected = new JSONObject();
        preselected.put("type", "zjzb");
        // The id is read from the zjzb view's model after its last save.
        preselected.put("ruleid", zjzb.getModel().getValue("id"));
        params.put("ruleentity", new JSONArray(Collections.singletonList(preselected)));
        params.put("current_tab", "zjzb");
        select = FormView.open("tcsd_rule_select", params);
        System.out.println("  active tab " + ((Tab) select.getControl("tabap")).getCurrentTab());
        ((BillList) select.getControl("yshtpzlist")).select(ysht.getModel().getValue("id"));
        select.click("btnok");
        ((Map<?, ?>) select.getReturnData()).forEach((type, ids) -> System.out.println("  returned " + type + " " + Arrays.toString((Object[]) ids)));
        System.out.println("  closed " + select.isClosed());

        step("J13 draft query list operation: the host's defaults, no validator of its own");
        // Host.save runs the operation on entity tcsd_draft with no rows and returns its messages.
        // The test expects an empty list.
        System.out.println("  messages " + Host.save(new DraftQueryListOp(), "tcsd_draft", Collections.emptyList()));
    }

    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static void step(String text) {
        System.out.println(text);
    }

    /**
     * Basedata values print through DynamicObject.toString, which shows a referenced row as its
     * id.
     */
    private static void show(FormView view, String... keys) {
        for (String key : keys) {
            System.out.println("  " + key + " = " + view.getModel().getValue(key));
        }
    }

    /**
     * The control found by key is cast to FieldEdit, so key must name a field edit.
     */
    private static void mustInput(FormView view, String key) {
        System.out.println("  " + key + " mandatory " + ((FieldEdit) view.getControl(key)).isMustInput());
    }
}
