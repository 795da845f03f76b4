/*
 * Starts the Spring application, so component scanning and auto-configuration pick up the
 * messaging beans below this package.
 */
package com.gallenor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RabbitmqApplication {
	public static void main(String[] args) {
		SpringApplication.run(RabbitmqApplication.class, args);
	}
}
