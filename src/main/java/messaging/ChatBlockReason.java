/*
 * Reasons a chat can be blocked: no network, inactive, or a post-survey in progress.
 */
package messaging;

public enum ChatBlockReason {
    NO_NETWORK,
    NOT_ACTIVE,
    POST_SURVEY_IN_PROGRESS
}
