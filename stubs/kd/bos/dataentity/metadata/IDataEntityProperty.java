package kd.bos.dataentity.metadata;

/** Stand-in for the host platform's property metadata. */
public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();
}
