package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the host platform's list control: the rows of its entity that match its filter, and its selection. */
public class BillList extends Control {
    private final String entity;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, String entity) {
        super(key);
        this.entity = entity;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public DynamicObjectCollection getRows() {
        return QueryServiceHelper.query(entity, "id", filterParameter.toQFilters());
    }

    public void putSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The user ticks a row. */
    public void select(Object primaryKeyValue) {
        selectedRows.add(new ListSelectedRow(primaryKeyValue));
    }
}
