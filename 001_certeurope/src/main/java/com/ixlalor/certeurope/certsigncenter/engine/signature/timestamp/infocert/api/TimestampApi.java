package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.api;

import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.TimeStampException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

public interface TimestampApi {

	/**
	 * Get timeStamp response(TimeStampToken) for the given TSQ.
	 *
	 * @param tsq
	 *          - timestamp request
	 * @param timeStampParameters
	 *          - timestamp provider parameters
	 * @return a byte array representing the timestamp token
	 */
	byte[] getTimestampToken(byte[] tsq, TimeStampParameters timeStampParameters) throws TimeStampException;
}
