/*
 * Carries a 400 reply: the message gets an Http400 prefix and the raw body is kept in
 * server_response.
 */
package com.jaltevia.sdk;

// The ad server refused the request (HTTP 400), e.g. for a wrong appId
class AdServer400Exception extends Exception {
    final String server_response;

    AdServer400Exception(String serverResponse) {
        super("Http400 " + serverResponse);
        server_response = serverResponse;
    }
}
