/*
 * Serializable pair of a message code and its resolved text, as a MessageHandler returns it.
 */
package id.meteor.springboot.object;

import java.io.Serializable;

public class CodeMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String message;

	public CodeMessage() {
	}

	public CodeMessage(String code, String message) {
		this.code = code;
		this.message = message;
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
}
