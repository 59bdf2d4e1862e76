/*
 * Holds FilterOptions, a mutable set of filter fields with defaults: status -1, category "All",
 * offset and limit 0.
 */
package com.misavan.own.box;

public class Filters {

    public static class FilterOptions {
        public int status = -1;
        public String category = "All";
        public int offset = 0;
        public int limit = 0;
        public String name;
        public int id;
    }
}
