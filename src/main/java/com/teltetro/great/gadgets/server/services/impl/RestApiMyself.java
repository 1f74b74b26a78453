/*
 * Plain holder of two public mutable string fields, key and name.
 */
package com.teltetro.great.gadgets.server.services.impl;

class RestApiMyself {
    public String key;
    public String name;
}
