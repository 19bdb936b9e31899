/*
 * Gson maps the reply's "user" object onto the nested VerifiedUser, whose fields are exposed only
 * through getters; msg and err come from SimpleRes.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a verified code: the registered user with the session token the app stores.
 */
public class VerifyCodeRes extends SimpleRes {

    @SerializedName("user")
    private VerifiedUser user;

    public VerifiedUser getUser() {
        return user;
    }

    /**
     * Static nested, so it holds no reference to an enclosing reply; each field takes the JSON key
     * named in its annotation.
     */
    public static class VerifiedUser {

        @SerializedName("token")
        private String token;

        @SerializedName("firstname")
        private String firstname;

        @SerializedName("lastname")
        private String lastname;

        /**
         * A flag, not image data; being boxed, it stays null when the reply omits the key.
         */
        @SerializedName("image")
        private Boolean image;

        @SerializedName("id")
        private String id;

        public String getToken() {
            return token;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public Boolean getImage() {
            return image;
        }

        public String getId() {
            return id;
        }
    }
}
