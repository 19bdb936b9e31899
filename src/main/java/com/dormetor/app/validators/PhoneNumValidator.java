/*
 * Rejects input under 4 characters, so "123" throws and "1234" passes; @SneakyThrows lets the
 * checked exception escape without a throws clause.
 */
package com.dormetor.app.validators;

import lombok.SneakyThrows;

public class PhoneNumValidator implements Validator {

    @SneakyThrows
    @Override
    public void validated(String phoneNum){

            if (phoneNum.length() < 4) {
                throw new ValidationErrorException("phone number have to be longer than 4 numbers");
            }


    }

}
