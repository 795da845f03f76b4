/*
 * Runs Spring Boot integration tests against a live RabbitMQ broker. A static setup deletes the
 * queues and exchanges before the context starts, so the context's startup has to declare them
 * again. The tests then send through RabbitTemplate or the RabbitProduct bean and poll the
 * captured console output for the lines that listeners and callbacks log.
 */
package com.gallenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallenor.mq.constant.QueueConstant;
import com.gallenor.mq.service.RabbitProduct;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.MessagePropertiesBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest
public class RabbitmqApplicationTests {

	/**
	 * QUEUES and EXCHANGES are paired by index. Index 0, the event queue, is the only one expected
	 * to carry dead-letter arguments.
	 */
	private static final String[] QUEUES = { QueueConstant.EVENT_DIRECT_QUEUE, QueueConstant.FLOW_QUEUE,
			QueueConstant.STATISTIC_QUEUE, QueueConstant.DEAD_DIRECT_QUEUE };

	private static final String[] EXCHANGES = { QueueConstant.EVENT_DIRECT_EXCHANGE, QueueConstant.FLOW_EXCHANGE,
			QueueConstant.STATISTIC_EXCHANGE, QueueConstant.DEAD_DIRECT_EXCHANGE };

	/**
	 * Captures stdout and stderr during each test, and waitFor and the assertions search that
	 * text.
	 */
	@Rule
	public OutputCapture output = new OutputCapture();

	@Autowired
	private ApplicationContext context;

	@Autowired
	private RabbitTemplate rabbitTemplate;

	@Autowired
	private AmqpAdmin amqpAdmin;

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds in all. The final assert fails with the
	 * missing text when it never appears.
	 */
	private void waitFor(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !output.toString().contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue("not logged: " + text, output.toString().contains(text));
	}

	/**
	 * The broker keeps what was declared in earlier runs: delete it before the context starts, so
	 * that the start has to declare it anew.
	 */
	@BeforeClass
	public static void deleteDeclarations() throws Exception {
		// This uses the client's default connection settings, not the Spring context, which has
		// not started yet.
		try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
			for (int i = 0; i < QUEUES.length; i++) {
				channel.queueDelete(QUEUES[i]);
				channel.exchangeDelete(EXCHANGES[i]);
			}
		}
	}

	@Test
	public void startDeclaresExchangesAndQueuesWithTheirArguments() {
		// These are the arguments the event queue must have been declared with.
		Map<String, Object> deadLetter = new HashMap<>();
		deadLetter.put("x-dead-letter-exchange", QueueConstant.DEAD_DIRECT_EXCHANGE);
		deadLetter.put("x-dead-letter-routing-key", QueueConstant.DEAD_DIRECT_ROUTING);
		// The broker refuses a passive declaration of what is missing, and a redeclaration whose
		// type, durability or arguments differ from what is declared (PRECONDITION_FAILED).
		rabbitTemplate.execute(channel -> {
			// The passive declaration proves that each exchange or queue exists. The active
			// redeclaration with the same settings proves that it is a durable direct exchange, or
			// a durable, non-exclusive, non-auto-delete queue, with exactly these arguments.
			for (int i = 0; i < QUEUES.length; i++) {
				channel.exchangeDeclarePassive(EXCHANGES[i]);
				channel.exchangeDeclare(EXCHANGES[i], QueueConstant.DIRECT, true);
				channel.queueDeclarePassive(QUEUES[i]);
				channel.queueDeclare(QUEUES[i], true, false, false, i == 0 ? deadLetter : Collections.emptyMap());
			}
			return null;
		});
	}

	@Test
	public void mapIsPrintedByADirectReceiver() throws Exception {
		// A random id ties the expected log line to this one send.
		String id = UUID.randomUUID().toString();
		rabbitTemplate.convertAndSend(QueueConstant.EVENT_DIRECT_EXCHANGE, QueueConstant.EVENT_DIRECT_ROUTING,
				Collections.singletonMap("id", id));
		// The expected text is the Map's toString form.
		waitFor("DirectReceiver消费者收到消息  : {id=" + id + "}");
	}

	@Test
	public void rejectedStringIsDeadLettered() {
		// Purging first makes receive return this test's message, not one left from earlier.
		amqpAdmin.purgeQueue(QueueConstant.DEAD_DIRECT_QUEUE, false);
		rabbitTemplate.convertAndSend(QueueConstant.EVENT_DIRECT_EXCHANGE, QueueConstant.EVENT_DIRECT_ROUTING, "not a map");
		// Waits up to ten seconds and returns null if nothing arrives.
		Message dead = rabbitTemplate.receive(QueueConstant.DEAD_DIRECT_QUEUE, 10000);
		// The quotes expect the template's converter to have written the String as JSON.
		assertEquals("\"not a map\"", new String(dead.getBody()));
	}

	@Test
	public void everyInstanceGetsTheConfirmOfItsSend() throws Exception {
		// The bean is looked up separately for each send, and each send must get its own confirm.
		context.getBean(RabbitProduct.class).sendMsgToMQ(QueueConstant.FLOW_EXCHANGE, QueueConstant.FLOW_ROUTING,
				QueueConstant.FLOW_QUEUE, 1, "first");
		context.getBean(RabbitProduct.class).sendMsgToMQ(QueueConstant.FLOW_EXCHANGE, QueueConstant.FLOW_ROUTING,
				QueueConstant.FLOW_QUEUE, 1, "second");
		Set<String> ids = new HashSet<>();
		// Each pass rescans the whole output, and the set drops ids that earlier passes already
		// found.
		for (int i = 0; i < 100 && ids.size() < 2; i++) {
			Thread.sleep(100);
			// The \b keeps a match from ending inside a longer word.
			Matcher confirmed = Pattern.compile("消息发送成功，ID：([0-9a-f]{32})\\b").matcher(output.toString());
			while (confirmed.find()) {
				ids.add(confirmed.group(1));
			}
		}
		assertEquals(2, ids.size());
	}

	@Test
	public void unroutableSendIsReturned() throws Exception {
		// No queue is bound under this key, so the broker reports the message as unroutable. 312
		// is the AMQP NO_ROUTE reply code.
		context.getBean(RabbitProduct.class).sendMsgToMQ(QueueConstant.FLOW_EXCHANGE, "noSuchRouting",
				QueueConstant.FLOW_QUEUE, 1, "lost");
		waitFor("ReturnCallback:     回应码：312");
	}

	@Test
	public void handlerLogsAndAcksMQRstData() throws Exception {
		String result = UUID.randomUUID().toString();
		context.getBean(RabbitProduct.class).sendMsgToMQ(QueueConstant.FLOW_EXCHANGE, QueueConstant.FLOW_ROUTING,
				QueueConstant.FLOW_QUEUE, 7, result);
		// The steps are logged in order: the sent JSON, then the handler's parsed fields, then the
		// success line.
		waitFor("[消息内容：{\"type\":7,\"result\":\"" + result + "\"}]");
		waitFor("处理消息 type：7，result：" + result);
		waitFor("消息消费成功");
		// A second ack by the container would close the channel.
		Thread.sleep(500);
		// This is the broker's error text for acknowledging a tag twice.
		assertFalse(output.toString().contains("unknown delivery tag"));
	}

	@Test
	public void bodyThatIsNotJsonIsNackedAndDropped() throws Exception {
		String body = "not json " + UUID.randomUUID();
		// The JSON content type is set, but the body cannot be parsed as JSON.
		rabbitTemplate.send(QueueConstant.STATISTIC_EXCHANGE, QueueConstant.STATISTIC_ROUTING,
				new Message(body.getBytes(), MessagePropertiesBuilder.newInstance().setContentType(MessageProperties.CONTENT_TYPE_JSON).build()));
		waitFor("处理消息队列内容异常");
		// The extra second leaves time for a redelivery to be logged if the nack had requeued the
		// message.
		Thread.sleep(1000);
		// Pattern.quote escapes the brackets, and the -1 limit keeps trailing empty pieces, so the
		// piece count minus one is the number of occurrences. For example, "a X b" split on X
		// gives 2 pieces, meaning one occurrence, which means one delivery.
		assertEquals(1, output.toString().split(Pattern.quote("[消息内容：" + body + "]"), -1).length - 1);
	}
}
