package kd.bos.tree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's filter of a picker's tree. */
public class TreeFilterParameter {
    private List<QFilter> filters = new ArrayList<>();

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }
}
