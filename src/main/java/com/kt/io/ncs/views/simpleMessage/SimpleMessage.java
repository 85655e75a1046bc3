/*
 * Service reply that carries one text, such as "Success" or "Fail".
 */
package com.kt.io.ncs.views.simpleMessage;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimpleMessage {
    @JsonProperty("message")
    private String message;

}
