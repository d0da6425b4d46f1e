/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package com.branonor.radius.api;

public class PasswordExpiredException extends Exception {

}
