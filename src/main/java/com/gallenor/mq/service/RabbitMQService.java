/*
 * Registers an empty Spring service bean that declares no members.
 */
package com.gallenor.mq.service;

import org.springframework.stereotype.Service;

@Service
public class RabbitMQService {
}
