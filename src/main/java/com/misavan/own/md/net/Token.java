/*
 * Login response whose user fields each default to an empty string rather than null.
 */
package com.misavan.own.md.net;

public final class Token extends Base{

    public Data data;

    public static final class Data {

        public String email = "";

        public String phone = "";

        public String ip = "";

        public String id = "";

        public String name = "";

        public String pwd = "";

    }
}
