/*
 * A second consumer of the event queue that prints the Map body. The broker spreads deliveries
 * between it and DirectReceiver, so each delivery goes to one of them.
 */
package com.gallenor.mq.direct;

import com.gallenor.mq.constant.QueueConstant;

import java.util.Map;

import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@RabbitListener(queues = QueueConstant.EVENT_DIRECT_QUEUE)
public class DirectReceiver2 {

	@RabbitHandler
	public void process(Map testMessage) {
		System.out.println(">>>>>>>>>>>>>>>>>>>>>第二个： DirectReceiver消费者收到消息  : " + testMessage);
	}
}
