package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base-data module's tax org records, read from the host's store: a
 * tctb_taxc_main row per org with its status ("C" audited), enable, its tax categories
 * (categoryentity: category, categoryenable) and its yhs rows (yhsentity: taxrate, the tax item,
 * effectivedate, expirydate, isverify, declaretype).
 */
public class TaxcMainDataServiceHelper {
    private static final String TAXC_MAIN = "tctb_taxc_main";

    /** Succeeds only for an org whose tax record is audited and enabled. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(long orgId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", Boolean.TRUE)};
        boolean usable = QueryServiceHelper.queryOne(TAXC_MAIN, "id", filters) != null;
        return new TaxResult<>(usable, usable);
    }

    /** Per org, each tax category code with whether it is enabled. */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        for (DynamicObject main : queryTaxcMainYhsByOrgId(orgIds).getData()) {
            for (DynamicObject category : main.getDynamicObjectCollection("categoryentity")) {
                result.computeIfAbsent(main.getLong("org.id"), key -> new HashMap<>())
                        .put(category.getString("category"), category.getBoolean("categoryenable"));
            }
        }
        return new TaxResult<>(true, result);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainYhsByOrgId(List<Long> orgIds) {
        return new TaxResult<>(true, QueryServiceHelper.query(TAXC_MAIN, "id,org,yhsentity", new QFilter[]{new QFilter("org", "in", orgIds)}));
    }
}
