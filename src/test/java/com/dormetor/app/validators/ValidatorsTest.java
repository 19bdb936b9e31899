package com.dormetor.app.validators;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ValidatorsTest {

    @Test
    public void phoneNumberNeedsFourDigits() throws Exception {
        new PhoneNumValidator().validated("1234");
        assertThrows(ValidationErrorException.class, () -> new PhoneNumValidator().validated("123"));
    }

    @Test
    public void userNameRefusesNullAndEmpty() throws Exception {
        new UserNameValidator().validated("Dana");
        assertThrows(ValidationErrorException.class, () -> new UserNameValidator().validated(null));
        assertThrows(ValidationErrorException.class, () -> new UserNameValidator().validated(""));
    }
}
