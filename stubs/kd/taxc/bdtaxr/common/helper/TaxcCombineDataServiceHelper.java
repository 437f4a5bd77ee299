package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.dto.TaxResult;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base-data module's combined queries, read from the host's store: perm_userorg
 * rows (user, org) give the orgs a user may use, and bos_org.istaxpayer the taxpayers among them.
 */
public class TaxcCombineDataServiceHelper {
    public static TaxResult<List<Long>> queryTaxcOrgIdsByIsTaxpayerWithPerm(long userId) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("org.istaxpayer", "=", Boolean.TRUE)};
        return new TaxResult<>(true, QueryServiceHelper.query("perm_userorg", "org", filters).stream()
                .map(row -> row.getLong("org.id")).distinct().collect(Collectors.toList()));
    }
}
