/*
 * Consumes the flow and statistic queues through the manual-acknowledge container factory. Each
 * delivery's body is decoded and handed, with its channel and delivery tag, to the inherited
 * readMq, which calls back into handler to parse the JSON into MQRstData and log its type and
 * result.
 */
package com.gallenor.mq.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallenor.commons.tools.utils.MQRstData;
import com.gallenor.mq.constant.QueueConstant;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 流水、统计队列的消费者，手动确认
 **/
@Component
public class MQRstDataHandler extends ReadMQHandler {

	private Logger log = LoggerFactory.getLogger(MQRstDataHandler.class);

	@Autowired
	private ObjectMapper objectMapper;

	@RabbitListener(queues = { QueueConstant.FLOW_QUEUE, QueueConstant.STATISTIC_QUEUE }, containerFactory = "manualListenerContainerFactory")
	public void onMessage(Message message, Channel channel) {
		// Decoding with UTF-8 explicitly keeps the text independent of the platform charset, and
		// the delivery tag is what a manual ack or nack on this channel must name.
		readMq(channel, message.getMessageProperties().getDeliveryTag(), new String(message.getBody(), StandardCharsets.UTF_8));
	}

	/**
	 * A body that is not MQRstData JSON throws, so readMq nacks it.
	 */
	@Override
	public void handler(String json) {
		try {
			// A JSON object that lacks a field leaves type at 0 or result at null.
			MQRstData mqRstData = objectMapper.readValue(json, MQRstData.class);
			log.info(">>>>>>>>处理消息 type：{}，result：{}", mqRstData.getType(), mqRstData.getResult());
		} catch (IOException e) {
			// Wrapping keeps the parse failure unchecked, so it leaves handler without a throws
			// clause.
			throw new UncheckedIOException(e);
		}
	}
}
