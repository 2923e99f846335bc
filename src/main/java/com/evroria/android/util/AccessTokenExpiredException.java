/*
 * Checked exception type that adds no fields or methods to Exception.
 */
package com.evroria.android.util;

public class AccessTokenExpiredException extends Exception {
}
