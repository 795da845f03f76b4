package com.gallenor.mq.config;

import com.gallenor.mq.constant.QueueConstant;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description 声明队列、交换机，并建立绑定关系
 **/
@Configuration
public class DirectRabbitConfig {
	private final Integer attempts_time = 300000;

	@Bean
	public Queue eventDirectQueue() {
		// Messages rejected without requeue are rerouted to the dead-letter exchange with the
		// dead-letter routing key, so both values must match the dead-letter binding below.
		return QueueBuilder.durable(QueueConstant.EVENT_DIRECT_QUEUE)
				.withArgument("x-dead-letter-exchange", QueueConstant.DEAD_DIRECT_EXCHANGE)    //x-dead-letter-exchange 声明 死信交换机
				.withArgument("x-dead-letter-routing-key", QueueConstant.DEAD_DIRECT_ROUTING)    //x-dead-letter-routing-key 声明 死信路由键
				.build();
	}

	@Bean
	public Queue flowQueue() {
		return new Queue(QueueConstant.FLOW_QUEUE, true);
	}

	@Bean
	DirectExchange eventDirectExchange() {
		return new DirectExchange(QueueConstant.EVENT_DIRECT_EXCHANGE, true, false);
	}

	@Bean
	DirectExchange flowExchange() {
		return new DirectExchange(QueueConstant.FLOW_EXCHANGE, true, false);
	}

	@Bean
	Binding bindingDirect() {
		// Bean methods in a @Configuration class are proxied, so these calls return the existing
		// queue and exchange beans, not new instances.
		return BindingBuilder.bind(eventDirectQueue()).to(eventDirectExchange()).with(QueueConstant.EVENT_DIRECT_ROUTING);
	}

	@Bean
	Binding bindingRouting() {
		return BindingBuilder.bind(flowQueue()).to(flowExchange()).with(QueueConstant.FLOW_ROUTING);
	}

	/**
	 * @Description  死信交换机/队列
	 **/
	@Bean
	public DirectExchange deadDirectExchange() {
		// Durable and not auto-deleted, so the dead-letter target survives broker restarts and
		// having no bindings in use.
		return new DirectExchange(QueueConstant.DEAD_DIRECT_EXCHANGE, true, false);
	}

	@Bean
	public Queue deadDirectQueue() {
		// Durable, non-exclusive, not auto-deleted; receives messages dead-lettered from the event
		// queue.
		return new Queue(QueueConstant.DEAD_DIRECT_QUEUE, true, false, false);
	}

	@Bean
	public Binding bindDeadQueueToDeadExchange() {
		return BindingBuilder.bind(deadDirectQueue()).to(deadDirectExchange()).with(QueueConstant.DEAD_DIRECT_ROUTING);
	}


	/**
	 * 统计队列/交换机
	 **/
	@Bean
	public Queue statisticQueue() {
		return new Queue(QueueConstant.STATISTIC_QUEUE, true);
	}

	@Bean
	DirectExchange statisticExchange() {
		return new DirectExchange(QueueConstant.STATISTIC_EXCHANGE, true, false);
	}

	@Bean
	Binding bindingStatisticRouting() {
		return BindingBuilder.bind(statisticQueue()).to(statisticExchange()).with(QueueConstant.STATISTIC_ROUTING);
	}
}
