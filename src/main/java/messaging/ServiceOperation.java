/*
 * Operations the messaging service can request, such as clock, message query, subscription and
 * field updates.
 */
package messaging;

public enum ServiceOperation {
    GET_CLOCK,
    QUERY_MESSAGES,
    SUBSCRIBE,
    UN_SUBSCRIBE,
    GET_USER,
    UPDATE_CONVERSATION_FIELD
}
