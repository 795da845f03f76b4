/*
 * Carries one queued message as a numeric type and a string result, created empty by getInstance
 * and then filled through setters.
 */
package com.gallenor.commons.tools.utils;

/**
 * @Description 消息队列传输的数据：类型与内容
 **/
public class MQRstData {

	private int type;

	private String result;

	public static MQRstData getInstance() {
		return new MQRstData();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
