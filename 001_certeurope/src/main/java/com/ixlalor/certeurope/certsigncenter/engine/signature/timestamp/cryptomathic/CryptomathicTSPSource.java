/*
 * Requests an RFC 3161 timestamp token for a precomputed digest from a server reached over a plain
 * TCP socket. getTimeStampResponse builds the request from the optional policy and nonce set
 * beforehand and sends it through tcpClient. It then checks the reply against the request and
 * returns the DER-encoded token. Timeouts left unset stay at 0, which makes connect and read wait
 * without limit.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.cryptomathic;

import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.DSSExternalResourceException;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.model.TimestampBinary;
import eu.europa.esig.dss.service.NonceSource;
import eu.europa.esig.dss.spi.DSSASN1Utils;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an implementation for the {@link TSPSource} interface, which is used to query a TSP server by
 * Cryptomathic over TCP.
 *
 */
public class CryptomathicTSPSource implements TSPSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(CryptomathicTSPSource.class);

	private String host;
	private int port;
	private ASN1ObjectIdentifier policyOid;
	private NonceSource nonceSource;
	private int timeoutConnection;
	private int timeoutSocket;

	public CryptomathicTSPSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * A malformed dotted OID string fails here with IllegalArgumentException rather than at
	 * request time.
	 */
	public void setPolicyOid(String policyOid) {
		this.policyOid = new ASN1ObjectIdentifier(policyOid);
	}

	/**
	 * Set the connection and read timeouts, in milliseconds (0: none)
	 */
	public void setTimeouts(int timeoutConnection, int timeoutSocket) {
		this.timeoutConnection = timeoutConnection;
		this.timeoutSocket = timeoutSocket;
	}

	/**
	 * Set the NonceSource responsible to generate used-defined nonces
	 *
	 * @param nonceSource
	 */
	public void setNonceSource(NonceSource nonceSource) {
		this.nonceSource = nonceSource;
	}

	@Override
	public TimestampBinary getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) throws DSSException {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Timestamp digest algorithm: " + digestAlgorithm.getName());
				LOGGER.trace("Timestamp digest value    : " + Hex.encodeHexString(digest));
			}
			TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
			// Asks the server to embed its signing certificate in the returned token.
			tsqGenerator.setCertReq(true);
			if (policyOid != null) {
				tsqGenerator.setReqPolicy(policyOid);
			}

			ASN1ObjectIdentifier asn1ObjectIdentifier = new ASN1ObjectIdentifier(digestAlgorithm.getOid());

			TimeStampRequest timeStampRequest = null;
			// With no nonce source the request carries no nonce, so the later validation has no
			// nonce to compare.
			if (nonceSource == null) {
				timeStampRequest = tsqGenerator.generate(asn1ObjectIdentifier, digest);
			} else {
				timeStampRequest = tsqGenerator.generate(asn1ObjectIdentifier, digest, nonceSource.getNonce());
			}
			byte[] requestBytes = timeStampRequest.getEncoded();

			byte[] respBytes = tcpClient(requestBytes);

			TimeStampResponse timeStampResponse = new TimeStampResponse(respBytes);
			// Throws TSPException when the response does not match this request (for example a
			// differing message imprint or nonce); that exception becomes the DSSException below.
			timeStampResponse.validate(timeStampRequest);

			String statusString = timeStampResponse.getStatusString();
			if (statusString != null) {
				LOGGER.info("Status: {}", statusString);
			}
			PKIFailureInfo failInfo = timeStampResponse.getFailInfo();
			if (failInfo != null) {
				LOGGER.warn("TSP Failure info: {}", failInfo);
			}

			TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
			// A missing token means the server did not grant the request, so its status text and
			// failure info go into the message.
			if (timeStampToken == null) {
				throw new DSSExternalResourceException(
						String.format("No timestamp token has been retrieved (TSP Status : %s / %s)", statusString, failInfo));
			}
			LOGGER.info("TSP SID : SN " + timeStampToken.getSID().getSerialNumber() + ", Issuer "
					+ timeStampToken.getSID().getIssuer());
			return new TimestampBinary(DSSASN1Utils.getDEREncoded(timeStampToken));

		} catch (TSPException e) {
			throw new DSSException("Invalid TSP response", e);
		} catch (IOException e) {
			// Covers socket failures and timeouts in tcpClient, as well as I/O errors raised while
			// parsing the response bytes.
			throw new DSSExternalResourceException("Cannot connect to TimeStamp server", e);
		}
	}

	private byte[] tcpClient(byte[] request) throws IOException {
		LOGGER.info("send request to server: " + host);
		Socket clientSocket = new Socket();
		try {
			// A SocketTimeoutException from connect or from a later read is an IOException and
			// reaches the handler in getTimeStampResponse.
			clientSocket.connect(new InetSocketAddress(host, port), timeoutConnection);
			clientSocket.setSoTimeout(timeoutSocket);
			DataInputStream dataInputstream = new DataInputStream(clientSocket.getInputStream());
			DataOutputStream dataOutputstream = new DataOutputStream(clientSocket.getOutputStream());
			// The frame is a 4-byte big-endian length that also counts one leading zero byte; for
			// a 100-byte request this writes 101, then 0x00, then the 100 bytes.
			dataOutputstream.writeInt(request.length + 1);
			dataOutputstream.writeByte(0x0);
			dataOutputstream.write(request);
			dataOutputstream.flush();
			// The reply uses the same framing: a length of 501 means one flag byte followed by a
			// 500-byte response.
			int responseLength = dataInputstream.readInt();
			dataInputstream.readByte(); // Skip the extra byte counted in the length
			byte[] response = new byte[responseLength - 1];
			// Blocks until the buffer is full; a stream that ends early throws EOFException.
			dataInputstream.readFully(response);
			return response;
		} finally {
			// Runs on success and on failure, and closing the socket also closes both streams.
			clientSocket.close();
		}
	}
}
