package callback;

/**
 * Handed with a connect request to whoever completes the connection's sign-in. The connect
 * command that receives it defines what it is told.
 */
public interface AuthCallback {
}
