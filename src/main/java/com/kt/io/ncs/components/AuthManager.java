/*
 * Supplies the Basic authentication value for the cluster REST API. It joins the api.rest.account
 * and api.rest.password properties with a colon and Base64-encodes the UTF-8 bytes, leaving out
 * the "Basic " prefix that setBasicAuth adds.
 */
package com.kt.io.ncs.components;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuthManager {
    @Value("${api.rest.account}")
    private String restAccount;

    @Value("${api.rest.password}")
    private String restPassword;

    public String getAuthBasic() {
        String credentials = restAccount + ":" + restPassword;
        return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

}
