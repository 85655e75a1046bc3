/*
 * Splits a share-type string on hyphens to get the HTTP endpoint, the disc type and the SSH login
 * target, and exposes the configured SSH password.
 */
package com.kt.io.ncs.components;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EndpointManager {
    @Value("${api.ssh.account}")
    private String sshAccount;

    @Value("${api.ssh.password}")
    private String sshPassword;

    public String getEndpoint(String shareType){
        String[] temp = shareType.split("-");
        return "http://"+temp[0];
    }

    public String getDiscType(String shareType){
        String[] temp = shareType.split("-");
        // A share type with no hyphen has no second element, so this index throws
        // ArrayIndexOutOfBoundsException.
        return temp[1];
    }

    public String getSshDestination(String shareType){
        String[] temp = shareType.split("-");
        return sshAccount+"@"+temp[0];
    }

    public String getSshPassword() {
        return sshPassword;
    }

}
