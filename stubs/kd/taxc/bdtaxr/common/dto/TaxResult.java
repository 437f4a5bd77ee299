package kd.taxc.bdtaxr.common.dto;

/** Stand-in for the tax base-data module's service result: whether it succeeded, and its data. */
public class TaxResult<T> {
    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
