/*
 * Stand-in for the error type of the Adobe Campaign (Neolane) SDK, which no registry reachable
 * here serves.
 */
package com.neolane.android.v1;

public class NeolaneException extends Exception {
    public NeolaneException(String message) {
        super(message);
    }
}
