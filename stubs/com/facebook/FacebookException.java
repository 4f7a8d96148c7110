/*
 * Stand-in for the Facebook SDK's error type (the stand-in sign-in only succeeds or is cancelled).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
