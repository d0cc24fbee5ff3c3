/*
 * Extends the DSS JAXB facade for the simple report so that the JAXB context, the schema and the
 * root element all come from CustomSimpleReportXmlDefiner. It also adds a PDF path. The report is
 * wrapped as a JAXB element and fed as a JAXBSource into the PDF XSLT templates. The request data
 * held outside the XML is passed to the stylesheet as transformer parameters. Instances are
 * created only through newFacade and keep no state of their own.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.simplereport;

import eu.europa.esig.dss.jaxb.common.AbstractJaxbFacade;
import eu.europa.esig.dss.simplereport.jaxb.XmlSimpleReport;

import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;

import org.xml.sax.SAXException;

public class CustomSimpleFacade extends AbstractJaxbFacade<XmlSimpleReport> {

	private CustomSimpleFacade() {
	}

	/**
	 * Use this to create new instance of XmlSimpleReport Facade
	 * 
	 * @return a new facade
	 */
	public static CustomSimpleFacade newFacade() {
		return new CustomSimpleFacade();
	}

	protected JAXBContext getJAXBContext() throws JAXBException {
		return CustomSimpleReportXmlDefiner.getJAXBContext();
	}

	protected Schema getSchema() throws IOException, SAXException {
		return CustomSimpleReportXmlDefiner.getSchema();
	}

	@Override
	protected JAXBElement<XmlSimpleReport> wrap(final XmlSimpleReport coreObject) {
		// Wraps the report in the simple-report root element built by the definer's object
		// factory, which the PDF transform's JAXBSource is built from.
		return CustomSimpleReportXmlDefiner.OBJECT_FACTORY.createSimpleReport(coreObject);
	}

	public void generatePdfReport(final XmlSimpleReport xmlSimpleReport, final CustomSimpleReportNotXmlData notXmlData,
			final Result result) throws IOException, TransformerException, JAXBException {
		// A new Transformer is created from the shared templates on each call, because a
		// Transformer and its parameters are not meant to be shared between threads.
		final Transformer transformer = CustomSimpleReportXmlDefiner.getPdfTemplates().newTransformer();
		// Parameters have to be bound before transform runs, or the stylesheet renders without
		// them.
		setNotXmlDataAsParamsInTransformer(notXmlData, transformer);
		transformer.transform(new JAXBSource(getJAXBContext(), wrap(xmlSimpleReport)), result);
	}

	private void setNotXmlDataAsParamsInTransformer(final CustomSimpleReportNotXmlData simpleReportSignatureContextData,
			final Transformer transformer) {
		// Each of the thirteen values is handed to its own TransformerParamsDefiner method, which
		// binds it on this transformer. The two dates are passed as Date objects, not as text.
		final TransformerParamsDefiner transformerParamsDefiner = new TransformerParamsDefiner(transformer);
		transformerParamsDefiner.addSignedDocDigest(simpleReportSignatureContextData.getSignedDocumentDigest());
		transformerParamsDefiner.addSignerFirstName(simpleReportSignatureContextData.getSignerFirstName());
		transformerParamsDefiner.addSignerLastName(simpleReportSignatureContextData.getSignerLastName());
		transformerParamsDefiner.addSignerEmail(simpleReportSignatureContextData.getSignerEmail());
		transformerParamsDefiner.addSignerMobile(simpleReportSignatureContextData.getSignerMobile());
		transformerParamsDefiner.addSignerCountry(simpleReportSignatureContextData.getSignerCountry());
		transformerParamsDefiner.addOrderRequestId(simpleReportSignatureContextData.getOrderRequestId());
		transformerParamsDefiner.addSignatureRequestId(simpleReportSignatureContextData.getSignatureRequestId());
		transformerParamsDefiner.addSignatureRequestCreationDate(
				simpleReportSignatureContextData.getSignatureRequestCreationDate());
		transformerParamsDefiner.addSignatureQualificationLevel(
				simpleReportSignatureContextData.getSignatureQualificationLevel());
		transformerParamsDefiner.addOtpContactType(simpleReportSignatureContextData.getOtpContactType());
		transformerParamsDefiner.addOtpContact(simpleReportSignatureContextData.getOtpContact());
		transformerParamsDefiner.addOtpValidationTime(simpleReportSignatureContextData.getOtpValidationTime());
	}

}
