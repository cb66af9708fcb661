/*
 * Common view of the per-input data type enums: each renders raw bytes as a string and gives its
 * constant name.
 */
package protocol;

public interface OutputDataType {

    String getString(byte[] array);
    String name();
}
