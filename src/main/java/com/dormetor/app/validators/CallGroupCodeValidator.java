/*
 * Accepts input of exactly four characters and rejects any other length; the characters themselves
 * are not inspected.
 */
package com.dormetor.app.validators;

public class CallGroupCodeValidator implements Validator {

    @Override
    public void validated(String phoneNum) throws ValidationErrorException {
        if (phoneNum.length() != 4)
            throw new ValidationErrorException("Code need to be 4 digits");
    }

}
