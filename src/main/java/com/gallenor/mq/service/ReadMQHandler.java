/*
 * A base class for manual-ack consumers. readMq passes the message text to the subclass's handler,
 * acks on success, and nacks without requeue on any exception, so a queue with a dead-letter
 * exchange passes the message on.
 */
package com.gallenor.mq.service;

import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReadMQHandler {

    private Logger log = LoggerFactory.getLogger(ReadMQHandler.class);

    public abstract void handler(String json);

    public void readMq(Channel channel,Long deliveryTag,String json){
        log.info("[消息内容：{}]",json);
        try {
            //处理消息数据queue
            handler(json);
            channel.basicAck(deliveryTag, false);
            log.info("消息消费成功：messageId：{}",deliveryTag);
        } catch (Exception e) {
            log.info("[ 处理消息队列内容异常，messageId：{}，异常内容： ]",deliveryTag,e);
            try {
                // Because requeue is false, a failing message does not loop back, and with
                // multiple false only this delivery tag is affected.
                channel.basicNack(deliveryTag, false, false);
            } catch (IOException e1) {
                e1.printStackTrace();
                log.error("[ 丢弃消息异常，messageId：{}，异常内容： ]",deliveryTag,e1);

            }
        }
    }
}
