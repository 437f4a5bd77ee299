package kd.taxc.bdtaxr.common.enums;

/** Stand-in for the tax base-data module's data types of a rule row that take a vat rate. */
public enum DataType {
    JSFLQS("jsflqs"),
    CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
