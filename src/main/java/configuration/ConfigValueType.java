/*
 * The kinds of value a setting can hold.
 */
package configuration;

public enum ConfigValueType {
    Boolean,
    Integer,
    Dimension
}
