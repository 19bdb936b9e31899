/*
 * Accepts 1 to 10 characters inclusive without checking for digits, so an empty or 11-character
 * input throws.
 */
package com.dormetor.app.validators;

public class CallGroupNumberValidator implements Validator {

    @Override
    public void validated(String phoneNum) throws ValidationErrorException {

            if (phoneNum.isEmpty() || phoneNum.length() > 10) {
                throw new ValidationErrorException("Call Group number need to be between 1-10 digits");
            }


    }

}
