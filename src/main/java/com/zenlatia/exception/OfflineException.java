/*
 * Checked exception with no fields, message or constructors of its own.
 */
package com.zenlatia.exception;

public class OfflineException extends Exception {
}
