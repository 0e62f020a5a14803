/*
 * Checks that both the checked and the unchecked result exception hand back the very Result
 * instance they were built with, not a copy, and that the code on that Result stays readable.
 */
package id.meteor.springboot.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import id.meteor.springboot.object.Result;

import org.junit.jupiter.api.Test;

class ResultExceptionTest {

	@Test
	void exceptionsHandBackTheirResult() {
		Result result = new Result("E01", "failed", 42);
		assertSame(result, new ResultException(result).getResult());
		assertSame(result, new ResultRuntimeException(result).getResult());
		assertEquals("E01", result.getCode());
	}
}
