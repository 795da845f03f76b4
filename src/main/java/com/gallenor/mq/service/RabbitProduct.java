/*
 * Publishes a typed text payload and logs what the broker reports back. sendMsgToMQ wraps the type
 * and text in an MQRstData and registers this bean as confirm and return callback on its own
 * template. It then sends with a random correlation id. Later the broker's confirm comes back with
 * that id and an ack flag, and returnedMessage runs when a mandatory message matches no queue.
 */
package com.gallenor.mq.service;

import com.gallenor.commons.tools.utils.MQRstData;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class RabbitProduct implements RabbitTemplate.ConfirmCallback, RabbitTemplate.ReturnCallback {

	private Logger log = LoggerFactory.getLogger(RabbitProduct.class);

	@Autowired
	private RabbitTemplate rabbitTemplate;

	@Autowired
	private RabbitMQService rabbitMQService;

	private static final Integer RETRY_LIMIT = 3;

	public void confirm(CorrelationData correlationData, boolean ack, String cause) {
		log.info("ConfirmCallback:     相关数据：" + correlationData);
		log.info("ConfirmCallback:     确认情况：" + ack);
		log.info("ConfirmCallback:     原因：" + cause);

		// Every send here passes a CorrelationData, so the id is the 32-character hex string made
		// in sendMsgToMQ.
		String id = correlationData.getId();
		log.info(">>>>>>>>消息ID：" + id + "，发送结果：" + ack + "，原因：" + cause);
		// A false ack is only logged above; the message is not sent again.
		if (ack) {
			log.info(">>>>>>>>消息发送成功，ID：{}", id);
		}
	}

	public void returnedMessage(Message message, int replyCode, String replyText, String exchange, String routingKey) {
		log.info("ReturnCallback:     消息：" + message);
		log.info("ReturnCallback:     回应码：" + replyCode);
		log.info("ReturnCallback:     回应信息：" + replyText);
		log.info("ReturnCallback:     交换机：" + exchange);
		log.info("ReturnCallback:     路由键：" + routingKey);
	}

	/**
	 * @Description 发送消息
	 **/
	public void sendMsgToMQ(String exchange, String routingKey, String queue, int mqType, String msg) {
		log.info(" >>>>>>>>>>>>>>>> 发送消息 start>>>>>>>>>>>>>>>> ");
		log.debug(">>>>>>>>>>>>>>>>发送消息内容 : " + msg);
		log.info(">>>>>>>>>>>>>>>>exchange : " + exchange);
		log.info(">>>>>>>>>>>>>>>>routingKey : " + routingKey);
		log.info(">>>>>>>>>>>>>>>>queue : " + queue);

		// For example, a UUID with its four dashes removed leaves 32 hex characters, and that
		// value becomes the correlation id.
		String messageId = UUID.randomUUID().toString().replaceAll("-", "");
		CorrelationData correlation = new CorrelationData(messageId);
		try {
			// A RabbitTemplate accepts only one confirm callback and one return callback. Setting
			// this same instance again on each send is allowed, and this holds because the
			// template is a prototype owned by this bean.
			rabbitTemplate.setConfirmCallback(this);
			rabbitTemplate.setReturnCallback(this);

			MQRstData mqRstData = MQRstData.getInstance();
			mqRstData.setType(mqType);
			mqRstData.setResult(msg);
			// The JSON converter serializes mqRstData. The correlation data goes only with the
			// publish and comes back in confirm.
			rabbitTemplate.convertAndSend(exchange, routingKey, mqRstData, correlation);
		} catch (AmqpException e) {
			e.printStackTrace();
			log.error(">>>>>>>>>>>>>>>>发送消息失败 : {} ", e);
			// The exception is rethrown after logging, so the caller sees the failure and the end
			// log line is skipped.
			throw e;
		}
		log.info(" >>>>>>>>>>>>>>>> 发送消息 End >>>>>>>>>>>>>>>> ");

	}


}
