package configuration;

/**
 * The kind of resource a setting is read from.
 */
public enum ConfigValueType {
    Boolean,
    Integer,
    Dimension
}
