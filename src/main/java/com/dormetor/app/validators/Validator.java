/*
 * Validators return normally to accept input and throw ValidationErrorException to reject it.
 */
package com.dormetor.app.validators;

public interface Validator {
    void validated(String inputStr) throws ValidationErrorException;
}
