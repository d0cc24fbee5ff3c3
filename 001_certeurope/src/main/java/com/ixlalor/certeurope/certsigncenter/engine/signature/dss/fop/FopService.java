/*
 * Renders a DSS simple validation report as a PDF. A FOP instance writing PDF to a stream
 * receives, through its SAX handler, the XSL-FO that CustomSimpleFacade produces by transforming
 * the report together with request data kept outside the XML. The byte-array overload buffers the
 * output in memory and delegates to the stream overload. The FOP factory and user agent are
 * injected once and shared by every call.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.fop;

import com.ixlalor.certeurope.certsigncenter.engine.signature.dss.simplereport.CustomSimpleFacade;
import com.ixlalor.certeurope.certsigncenter.engine.signature.dss.simplereport.CustomSimpleReportNotXmlData;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.ValidationReportGenerationException;

import eu.europa.esig.dss.simplereport.jaxb.XmlSimpleReport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.springframework.stereotype.Component;

@Component
public class FopService {

	private final FopFactory fopFactory;

	private final FOUserAgent foUserAgent;

	public FopService(final FopFactory fopFactory, final FOUserAgent foUserAgent) {
		this.fopFactory = fopFactory;
		this.foUserAgent = foUserAgent;
	}

	/**
	 * Génère le rapport de validation sous format pdf.
	 *
	 * @return le pdf
	 */
	public byte[] generatePdfSimpleReport(final XmlSimpleReport xmlSimpleReport,
			final CustomSimpleReportNotXmlData notXmlData) {
		try (final ByteArrayOutputStream reportBaos = new ByteArrayOutputStream()) {
			generatePdfSimpleReport(xmlSimpleReport, notXmlData, reportBaos);
			// The buffer is read only after the stream overload returns, when the transform has
			// pushed the whole document through FOP.
			return reportBaos.toByteArray();
		} catch (ValidationReportGenerationException | IOException e) {
			// Failures from the stream overload and IOException from closing the buffer are
			// rewrapped with the signature request id, so the failing request shows in the error.
			throw new ValidationReportGenerationException(
					"Failed to generate pdf report for this signature request: " + notXmlData.getSignatureRequestId(),
					e);
		}
	}

	public void generatePdfSimpleReport(final XmlSimpleReport xmlSimpleReport,
			final CustomSimpleReportNotXmlData notXmlData, final OutputStream baos) {
		try {
			// Each call builds a new Fop bound to the caller's stream, and the stream is never
			// closed here, so closing it is up to the caller.
			final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, baos);

			// FOP takes XSL-FO as SAX events, so the transform writes into FOP's handler rather
			// than into a stream.
			final Result result = new SAXResult(fop.getDefaultHandler());

			final CustomSimpleFacade customSimpleFacade = CustomSimpleFacade.newFacade();
			customSimpleFacade.generatePdfReport(xmlSimpleReport, notXmlData, result);
		} catch (FOPException | IOException | TransformerException | JAXBException e) {
			throw new ValidationReportGenerationException(e);
		}
	}
}
