/*
 * Serializable holder of what a failed call reports: a code, a message and optional data.
 */
package id.meteor.springboot.object;

import java.io.Serializable;

public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String message;
	/**
	 * Typed as Object so any payload fits; the two-argument constructor leaves it null.
	 */
	private Object data;

	/**
	 * Leaves all three fields null; fill them with the setters.
	 */
	public Result() {
	}

	/**
	 * Delegates to the full constructor with null data.
	 */
	public Result(String code, String message) {
		this(code, message, null);
	}

	public Result(String code, String message, Object data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
}
