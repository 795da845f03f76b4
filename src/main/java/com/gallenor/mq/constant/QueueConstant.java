/*
 * Holds the exchange, queue and routing-key names in one place. The configuration declares them
 * and the listeners subscribe with the same strings.
 */
package com.gallenor.mq.constant;

public class QueueConstant {
	
	public final static String DIRECT="direct";
	public final static String EVENT_DIRECT_QUEUE="eventDirectQueue";
	public final static String EVENT_DIRECT_EXCHANGE="eventDirectExchange";
	public final static String EVENT_DIRECT_ROUTING="eventDirectRouting";
	public final static String DEAD_DIRECT_QUEUE="dead-direct-queue"; //死信队列
	public final static String DEAD_DIRECT_EXCHANGE="dead-direct-exchange"; //死信交换机
	/**
	 * The event queue's dead-letter argument and the dead queue binding both read this value, so
	 * the two always agree.
	 */
	public final static String DEAD_DIRECT_ROUTING="dead-direct-routting"; //死信路由键
	
	public final static String FLOW_QUEUE="flowQueue";
	public final static String FLOW_EXCHANGE="flowExchange";
	public final static String FLOW_ROUTING="flowRouting";

	public final static String STATISTIC_QUEUE="statisticQueue";
	public final static String STATISTIC_EXCHANGE="statisticExchange";
	public final static String STATISTIC_ROUTING="statisticRouting";
}
