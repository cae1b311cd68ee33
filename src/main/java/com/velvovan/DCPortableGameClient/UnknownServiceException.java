package com.velvovan.DCPortableGameClient;

/**
 * Thrown when an OAuth service name is not one the connector knows.
 */
public class UnknownServiceException extends Exception {
}
