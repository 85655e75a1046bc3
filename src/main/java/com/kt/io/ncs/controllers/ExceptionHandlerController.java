/*
 * Turns any HttpClientErrorException that escapes a controller into a response carrying the remote
 * error's body, headers and status code as received. Before that, it prints them to standard
 * output and logs the body.
 */
package com.kt.io.ncs.controllers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.HttpClientErrorException;

@ControllerAdvice
public class ExceptionHandlerController {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerController.class);

    @ExceptionHandler(value = HttpClientErrorException.class)
    ResponseEntity<String> handleHttpClientErrorException(HttpClientErrorException e) {
        ResponseEntity<String> result;
        System.out.println("HttpClientErrorException released");
        System.out.println(e.getResponseBodyAsString());
        System.out.println(e.getStatusCode());
        // Passing the remote status through means a 4xx from the storage API reaches the caller as
        // the same 4xx, not as Spring's default 500 for an unhandled exception.
        result = new ResponseEntity<String>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode());
        log.info(result.getBody());
        return result;
    }
}
