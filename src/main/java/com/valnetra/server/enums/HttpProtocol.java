/*
 * Upper-case constants whose lower-cased names give the http and https text.
 */
package com.valnetra.server.enums;

/** The scheme used for a peer URL, lower-cased. */
public enum HttpProtocol {
    HTTP, HTTPS
}
