/*
 * Rejects pin codes under 4 characters, so "123" throws and "1234" passes; there is no upper bound
 * or digit check.
 */
package com.dormetor.app.validators;

import lombok.SneakyThrows;

public class PinCodeValidator implements Validator {

    @SneakyThrows
    @Override
    public void validated(String pinCode){

            if (pinCode.length() < 4) {
                throw new ValidationErrorException("pinCode have to be longer than 4 numbers");
            }


    }

}
