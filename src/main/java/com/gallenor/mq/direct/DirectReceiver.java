/*
 * Prints each event-queue message, which the default container has turned from JSON into a Map. It
 * competes with DirectReceiver2, so it gets only its share of deliveries.
 */
package com.gallenor.mq.direct;

import com.gallenor.mq.constant.QueueConstant;

import java.util.Map;

import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@RabbitListener(queues = QueueConstant.EVENT_DIRECT_QUEUE)
public class DirectReceiver {

	@RabbitHandler
	public void process(Map testMessage) {
		System.out.println(">>>>>>>>>>>>>>>>>>>>>第一个: DirectReceiver消费者收到消息  : " + testMessage.toString());
	}
}
