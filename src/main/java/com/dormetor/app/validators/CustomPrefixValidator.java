/*
 * Accepts only 1 to 4 digits, because matches needs the whole string to be digits: "0123" passes,
 * while "", "12a" and "12345" throw.
 */
package com.dormetor.app.validators;

public class CustomPrefixValidator implements Validator {

    @Override
    public void validated(String prefix) throws ValidationErrorException {

        if (!(prefix.matches("[0-9]+") && prefix.length() <= 4)) {
            throw new ValidationErrorException("prefix is invalid,\n prefix have to be shorter than 5 digits and contain numeral characters only");
        }
    }
}
