/*
 * Save operation plugin that registers the common rule validator, so these rules face the same
 * save checks.
 */
package kd.taxc.tcsd.opplugin.rule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class YshtRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RuleSaveValidator());
    }
}
