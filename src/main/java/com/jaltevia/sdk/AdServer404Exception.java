/*
 * Same shape as the 400 case: an Http404-prefixed message, with the raw reply body in
 * server_response.
 */
package com.jaltevia.sdk;

// The ad server has no ad to serve (HTTP 404)
class AdServer404Exception extends Exception {
    final String server_response;

    AdServer404Exception(String serverResponse) {
        super("Http404 " + serverResponse);
        server_response = serverResponse;
    }
}
