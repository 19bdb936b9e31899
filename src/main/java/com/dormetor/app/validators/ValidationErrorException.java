/*
 * A checked exception whose message tells why a validator rejected its input.
 */
package com.dormetor.app.validators;

public class ValidationErrorException extends Exception {
    public ValidationErrorException(String errorMessage) {
        super(errorMessage);
    }
}
