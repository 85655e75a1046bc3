/*
 * Starts the Spring Boot application with Spring Cloud Stream's standard input/output message
 * channels bound. It keeps the started context in a static field and supplies one RestTemplate
 * bean built from Spring's builder.
 */
package com.kt.io.ncs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.messaging.Processor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@EnableBinding(Processor.class)
@SpringBootApplication
public class NcsApplication {
	/**
	 * Assigned only after run returns in main, so code that reads it during startup sees null.
	 */
	public static ApplicationContext applicationContext;

	public static void main(String[] args) throws InterruptedException {
		applicationContext = SpringApplication.run(NcsApplication.class, args);
	}

	@Bean
	public RestTemplate restTemplate(RestTemplateBuilder builder) {
		return builder.build();
	}


}
