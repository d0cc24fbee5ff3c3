/*
 * Obtains RFC 3161 timestamp tokens over a plain TCP socket rather than HTTP, as a DSS TSPSource.
 * Host and port are fixed at construction, while the policy and nonce source are optional and must
 * be set through the setters before a request is made. getTimeStampResponse builds a request from
 * the caller's digest and sends its DER bytes through tcpClient. It then parses the reply and
 * checks it against that same request. Every call opens and closes its own socket, and TSP and I/O
 * failures reach the caller as DSSException.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.client.NonceSource;
import eu.europa.esig.dss.x509.tsp.TSPSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptomathicTSService implements TSPSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(CryptomathicTSService.class);

	private String host;
	private int port;
	/**
	 * Stays null until setPolicyOid is called; while null, the request names no policy and the
	 * server chooses one.
	 */
	private ASN1ObjectIdentifier policyOid;
	/**
	 * While null, requests carry no nonce, so the response's nonce cannot be matched to this
	 * request.
	 */
	private NonceSource nonceSource;

	public CryptomathicTSService(String host, int port) {
		this.host = host;
		this.port = port;

	}


	public void setPolicyOid(String policyOid) {
		// The dotted string is parsed here, so a malformed policy identifier fails when it is set
		// rather than on the first request.
		this.policyOid = new ASN1ObjectIdentifier(policyOid);
	}

	public void setNonceSource(NonceSource nonceSource) {
		this.nonceSource = nonceSource;
	}

	@Override
	public TimeStampToken getTimeStampResponse(DigestAlgorithm digestAlgorithm, byte[] digest) throws DSSException {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Timestamp digest algorithm: " + digestAlgorithm.getName());
				LOGGER.trace("Timestamp digest value    : " + Hex.encodeHexString(digest));
			}

			final TimeStampRequestGenerator tsqGenerator = new TimeStampRequestGenerator();
			// Asks the server to include its signing certificate in the token, so the token can be
			// verified without looking the certificate up elsewhere.
			tsqGenerator.setCertReq(true);
			if (policyOid != null) {
				tsqGenerator.setReqPolicy(policyOid);
			}
			// The OID names the algorithm of the message imprint, so the digest must have been
			// computed with this same algorithm.
			final ASN1ObjectIdentifier asn1ObjectIdentifier = new ASN1ObjectIdentifier(digestAlgorithm.getOid());
			TimeStampRequest timeStampRequest = null;
			if (nonceSource == null) {
				timeStampRequest = tsqGenerator.generate(asn1ObjectIdentifier, digest);
			} else {
				timeStampRequest = tsqGenerator.generate(asn1ObjectIdentifier, digest, nonceSource.getNonce());
			}
			final byte[] requestBytes = timeStampRequest.getEncoded();
			byte[] respBytes = tcpClient(requestBytes);
			final TimeStampResponse timeStampResponse = new TimeStampResponse(respBytes);
			// Throws TSPException when the response does not match the request (imprint, nonce or
			// policy); it is rethrown below as "Invalid TSP response".
			timeStampResponse.validate(timeStampRequest);
			final String statusString = timeStampResponse.getStatusString();
			if (statusString != null) {
				LOGGER.info("Status: " + statusString);
			}
			// Null when the response carries no token, for example after a rejection; in that case
			// null is returned to the caller unchanged.
			final TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
			if (timeStampToken != null) {

				LOGGER.info(
						"TSP SID : " + "SN " + timeStampToken.getSID().getSerialNumber() + ", Issuer " + timeStampToken.getSID().getIssuer());
			}
			return timeStampToken;
		} catch (TSPException e) {
			throw new DSSException("Invalid TSP response", e);
		} catch (IOException e) {
			throw new DSSException(e);
		}
	}

	/**
	 * Sends the request framed as a 4-byte length (payload + 1), a zero byte and the payload,
	 * and reads the response in the same framing.
	 */
	private byte[] tcpClient(byte[] request) throws UnknownHostException, IOException {
		LOGGER.info("send request to server: " + host);
		final Socket clientSocket = new Socket(host, port);

		try {
			final DataInputStream dataInputstream = new DataInputStream(clientSocket.getInputStream());
			final DataOutputStream dataOutputstream = new DataOutputStream(clientSocket.getOutputStream());

			// The length prefix counts the zero byte plus the payload: a 59-byte request is sent
			// as the int 60, then byte 0, then the 59 bytes.
			dataOutputstream.writeInt(request.length + 1);
			dataOutputstream.writeByte(0);
			dataOutputstream.write(request);
			dataOutputstream.flush();

			int responseLength = dataInputstream.readInt();
			// The flag byte in the response is read and discarded without being checked.
			dataInputstream.readByte();
			// Subtracts the flag byte already consumed: a prefix of 1200 leaves 1199 bytes of DER
			// response to read.
			byte[] response = new byte[responseLength - 1];
			// Blocks until the whole body arrives; if the stream ends early, an EOFException
			// surfaces as a DSSException in the caller.
			dataInputstream.readFully(response);
			return response;
		} finally {
			// Closed on every path, including failed writes or reads, so no socket outlives the
			// call.
			clientSocket.close();
		}
	}

}
