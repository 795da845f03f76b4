/*
 * Declares the broker setup as Spring beans: four durable direct exchanges, each bound by its
 * routing key to one durable queue. Messages dead-lettered from the event queue go to the dead
 * exchange, which routes them by the dead routing key to the dead queue. Sending goes through a
 * prototype RabbitTemplate that writes payloads as JSON. A separate listener factory hands raw
 * messages to listeners that ack them themselves.
 */
package com.gallenor.mq.config;

import com.gallenor.mq.constant.QueueConstant;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * @Description 声明队列、交换机，并建立绑定关系
 **/
@Configuration
public class DirectRabbitConfig {
	private final Integer attempts_time = 300000;

	@Bean
	public Queue eventDirectQueue() {
		// The dead-letter arguments are fixed when the broker first declares the queue, and it
		// refuses a redeclaration with different arguments, so changing them means deleting the
		// existing queue.
		return QueueBuilder.durable(QueueConstant.EVENT_DIRECT_QUEUE)
				.withArgument("x-dead-letter-exchange", QueueConstant.DEAD_DIRECT_EXCHANGE)    //x-dead-letter-exchange 声明 死信交换机
				.withArgument("x-dead-letter-routing-key", QueueConstant.DEAD_DIRECT_ROUTING)    //x-dead-letter-routing-key 声明 死信路由键
				.build();
	}

	@Bean
	public Queue flowQueue() {
		// The two-argument form gives durable true, exclusive false and autoDelete false, so the
		// queue survives a broker restart.
		return new Queue(QueueConstant.FLOW_QUEUE, true);
	}

	@Bean
	DirectExchange eventDirectExchange() {
		// durable true and autoDelete false keep the exchange even when no queue is bound to it.
		return new DirectExchange(QueueConstant.EVENT_DIRECT_EXCHANGE, true, false);
	}

	@Bean
	DirectExchange flowExchange() {
		return new DirectExchange(QueueConstant.FLOW_EXCHANGE, true, false);
	}

	@Bean
	Binding bindingDirect() {
		// Inside a @Configuration class, calls to @Bean methods return the container's singletons,
		// so this binding uses the same queue and exchange beans.
		return BindingBuilder.bind(eventDirectQueue()).to(eventDirectExchange()).with(QueueConstant.EVENT_DIRECT_ROUTING);
	}

	@Bean
	Binding bindingFlowRouting() {
		return BindingBuilder.bind(flowQueue()).to(flowExchange()).with(QueueConstant.FLOW_ROUTING);
	}

	/**
	 * @Description  死信交换机/队列
	 **/
	@Bean
	public DirectExchange deadDirectExchange() {
		return new DirectExchange(QueueConstant.DEAD_DIRECT_EXCHANGE, true, false);
	}

	@Bean
	public Queue deadDirectQueue() {
		// The four arguments state durable true, exclusive false and autoDelete false, which is
		// the same as the shorter form used for the other queues.
		return new Queue(QueueConstant.DEAD_DIRECT_QUEUE, true, false, false);
	}

	@Bean
	public Binding bindDeadQueueToDeadExchange() {
		// This key is the same constant as the event queue's x-dead-letter-routing-key. If the two
		// differed, the direct exchange would find no binding and drop dead-lettered messages.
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

	/**
	 * 消息以 JSON 传输，监听容器把 JSON 对象转换为 Map
	 **/
	@Bean
	public Jackson2JsonMessageConverter jsonMessageConverter() {
		return new Jackson2JsonMessageConverter();
	}

	/**
	 * Prototype scope: each RabbitProduct gets its own template, so the confirms and returns of its
	 * sends go to that instance.
	 **/
	@Bean
	@Scope("prototype")
	public RabbitTemplate rabbitTemplate(ConnectionFactory connectionFactory) {
		RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
		// jsonMessageConverter() returns the singleton converter bean, so every template instance
		// shares one converter.
		rabbitTemplate.setMessageConverter(jsonMessageConverter());
		// With mandatory set, the broker returns a message that matches no binding, and it reaches
		// the template's return callback instead of being dropped silently.
		rabbitTemplate.setMandatory(true);
		return rabbitTemplate;
	}

	/**
	 * 手动确认：ReadMQHandler.readMq 自己 ack / nack
	 **/
	@Bean
	public SimpleRabbitListenerContainerFactory manualListenerContainerFactory(
			SimpleRabbitListenerContainerFactoryConfigurer configurer, ConnectionFactory connectionFactory) {
		SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		// Boot's configurer applies the listener properties and the converter bean. The
		// acknowledge mode and converter are set after this call because the call could overwrite
		// them.
		configurer.configure(factory, connectionFactory);
		// In MANUAL mode the container never acks by itself, so a message that is never acked or
		// nacked stays unacknowledged until its channel closes.
		factory.setAcknowledgeMode(AcknowledgeMode.MANUAL);
		// The listener takes the raw Message: a body is not parsed before readMq, which alone acks
		// or nacks it.
		factory.setMessageConverter(new SimpleMessageConverter());
		return factory;
	}
}
