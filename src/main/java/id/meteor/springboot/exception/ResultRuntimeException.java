/*
 * Unchecked counterpart of ResultException: it carries a Result through code that cannot declare
 * checked exceptions, with no message or cause set.
 */
package id.meteor.springboot.exception;

import id.meteor.springboot.object.Result;

public class ResultRuntimeException extends RuntimeException {
	private static final long serialVersionUID = -2556464726765449985L;
	private final Result result;

    public ResultRuntimeException(Result result) {
        this.result = result;
    }
    
    /**
	 * @return the result
	 */
	public Result getResult() {
		return result;
	}
}
