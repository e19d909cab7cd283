package com.norvilio.forrest_s.entity;

/**
 * 下拉框的一项：编码和名称
 */
public class SpinerInfo {

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
