/*
 * Response carrying storage credentials with an expiry, the current bucket name and a security
 * token.
 */
package com.misavan.own.md.net;

public final class Auth extends Base{

    public Data data;

    public final class Data {
        public String access;
        public String secret;
        public String expires_at;
        public String nowUseBucketName;
        public String securitytoken;
    }

}
