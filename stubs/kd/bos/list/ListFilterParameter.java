package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's list filter: each filter set is added, and all apply together. */
public class ListFilterParameter {
    private final List<QFilter> filters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        filters.add(filter);
    }

    public QFilter[] getQFilters() {
        return filters.toArray(new QFilter[0]);
    }
}
