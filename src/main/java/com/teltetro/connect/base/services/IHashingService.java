/*
 * Declares a pair of operations turning bytes into a string and a string into bytes, each given
 * the connection's RestConnectionParams.
 */
package com.teltetro.connect.base.services;

import com.teltetro.connect.base.rest.client.RestConnectionParams;

public interface IHashingService {

    String hashData(RestConnectionParams restConnectionParams, byte[] data);

    byte[] unHashData(RestConnectionParams restConnectionParams, String hashedData);
}
