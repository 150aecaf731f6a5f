/*
 * Read-only holder for the token reply: the access token, the refresh token and a nested User with
 * id, name, email and phone. It has no setters or constructors, so its values come only from
 * whatever fills the private fields when the reply is parsed.
 */
package com.galvonex.custservice.DataModels;

/**
 * Reply of service/server/auth/token: {token, refreshToken, user:{id, name, email, phone}}.
 */
public class modelQryAuthData {
    private String token;
    private String refreshToken;
    private User user;

    public String getToken() {
        return this.token;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public User getUser() {
        return this.user;
    }

    public static class User {
        private String id;
        private String name;
        private String email;
        private String phone;

        public String getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public String getEmail() {
            return this.email;
        }

        public String getPhone() {
            return this.phone;
        }
    }
}
