package kd.taxc.tcsd.business.rule;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TaxitemService {

    /**
     * The declare type of the org's yhs row for the tax item that is in force on the date:
     * effective on or before it, and expiry empty or on or after it. The first such row decides;
     * none, or a failed query, gives null.
     */
    public static String findDeclareType(long orgId, long taxitemId, Date date) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainYhsByOrgId(Collections.singletonList(orgId));
        if (!taxResult.isSuccess() || EmptyCheckUtils.isEmpty(taxResult.getData())) {
            return null;
        }
        return taxResult.getData().get(0).getDynamicObjectCollection("yhsentity").stream()
                .filter(d -> d.getLong("taxrate.id") == taxitemId)
                .filter(d -> d.getDate("effectivedate").compareTo(date) <= 0)
                .filter(d -> d.getDate("expirydate") == null || d.getDate("expirydate").compareTo(date) >= 0)
                .map(d -> d.getString("declaretype"))
                .findFirst().orElse(null);
    }
}
