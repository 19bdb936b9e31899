/*
 * Rejects null and then the empty string, checking null first so equals never runs on null;
 * whitespace-only names pass.
 */
package com.dormetor.app.validators;

public class UserNameValidator implements Validator {

    @Override
    public void validated(String username) throws ValidationErrorException {
        if (username == null){
            throw new ValidationErrorException("user name can't be null");
        }
        if (username.equals("")) {
            throw new ValidationErrorException("user name can't be empty string");
        }
    }


}
