/*
 * Accepts names of 1 to 30 characters inclusive, so an empty string or a 31-character name throws.
 */
package com.dormetor.app.validators;

public class CallGroupNameValidator implements Validator {

    @Override
    public void validated(String username) throws ValidationErrorException {

            if (username.isEmpty() || username.length() > 30) {
                throw new ValidationErrorException("Username should be between 1-30 chars");
            }


    }

}
