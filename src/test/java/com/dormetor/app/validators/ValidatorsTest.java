/*
 * Checks the boundary lengths and characters each input validator accepts or rejects, calling
 * validated on a fresh instance and expecting ValidationErrorException past each limit.
 */
package com.dormetor.app.validators;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ValidatorsTest {

    @Test
    public void phoneNumberNeedsFourDigits() throws Exception {
        // Four digits is the shortest accepted length; three throws.
        new PhoneNumValidator().validated("1234");
        assertThrows(ValidationErrorException.class, () -> new PhoneNumValidator().validated("123"));
    }

    @Test
    public void pinCodeNeedsFourCharacters() {
        new PinCodeValidator().validated("1234");
        assertThrows(ValidationErrorException.class, () -> new PinCodeValidator().validated("123"));
    }

    @Test
    public void userNameRefusesNullAndEmpty() throws Exception {
        new UserNameValidator().validated("Dana");
        // A single space passes, so only null and the empty string are refused, not blank text.
        new UserNameValidator().validated(" ");
        assertThrows(ValidationErrorException.class, () -> new UserNameValidator().validated(null));
        assertThrows(ValidationErrorException.class, () -> new UserNameValidator().validated(""));
    }

    @Test
    public void callGroupCodeIsExactlyFourCharacters() throws Exception {
        // Letters pass; only the length is fixed at four, and one more or one less throws.
        new CallGroupCodeValidator().validated("12ab");
        assertThrows(ValidationErrorException.class, () -> new CallGroupCodeValidator().validated("123"));
        assertThrows(ValidationErrorException.class, () -> new CallGroupCodeValidator().validated("12345"));
    }

    @Test
    public void callGroupNameIsOneToThirtyCharacters() throws Exception {
        new CallGroupNameValidator().validated("A");
        // Thirty characters pass and thirty-one fail; the empty string fails too.
        new CallGroupNameValidator().validated("x".repeat(30));
        assertThrows(ValidationErrorException.class, () -> new CallGroupNameValidator().validated(""));
        assertThrows(ValidationErrorException.class, () -> new CallGroupNameValidator().validated("x".repeat(31)));
    }

    @Test
    public void callGroupNumberIsOneToTenCharacters() throws Exception {
        new CallGroupNumberValidator().validated("7");
        new CallGroupNumberValidator().validated("1234567890");
        assertThrows(ValidationErrorException.class, () -> new CallGroupNumberValidator().validated(""));
        assertThrows(ValidationErrorException.class, () -> new CallGroupNumberValidator().validated("12345678901"));
    }

    @Test
    public void customPrefixIsOneToFourDigits() throws Exception {
        new CustomPrefixValidator().validated("1");
        // Four digits pass and five fail; "+44" fails though only three characters long, so the
        // plus sign is refused.
        new CustomPrefixValidator().validated("9725");
        assertThrows(ValidationErrorException.class, () -> new CustomPrefixValidator().validated(""));
        assertThrows(ValidationErrorException.class, () -> new CustomPrefixValidator().validated("12345"));
        assertThrows(ValidationErrorException.class, () -> new CustomPrefixValidator().validated("+44"));
    }
}
