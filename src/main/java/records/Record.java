/*
 * Contract for records exposing a Range and a Flag; TimedRecord is an implementation.
 */
package records;

public interface Record {
    Range getRange();
    Flag getFlag();
}
