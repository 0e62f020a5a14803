/*
 * Checked exception that carries a Result object for the caller to read; no message or cause is
 * passed to the parent.
 */
package id.meteor.springboot.exception;

import id.meteor.springboot.object.Result;

public class ResultException extends Exception {
    private static final long serialVersionUID = 1194020494392027804L;
	private final Result result;

    public ResultException(Result result) {
        this.result = result;
    }
    
    /**
	 * @return the result
	 */
	public Result getResult() {
		return result;
	}
}
