package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.fop;

import java.io.File;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * Configuration du générator de PDF Fop
 */
@Configuration
public class FopConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(FopConfiguration.class);

	private static final String PDF_CREATOR_NAME = "Certeurope";

	private FopFactory fopFactory;

	/**
	 * Crée et initialise le Fop Factory
	 * 
	 * @return la Fop Factory
	 */
	@Bean
	public FopFactory createFopFactory() {
		LOGGER.info("Create a fop factory.");
		final FopFactoryBuilder fopFactoryBuilder = new FopFactoryBuilder(new File(".").toURI(), new ClasspathResolver());
		fopFactoryBuilder.setAccessibility(true);
		this.fopFactory = fopFactoryBuilder.build();
		return fopFactory;
	}

	/**
	 * Crée et initialise le Fop User agent (doit avoir été instancié via le FopFactory).
	 * 
	 * @return le Fop User agent
	 */
	@Bean
	@DependsOn("createFopFactory")
	public FOUserAgent createFOUserAgent() {
		LOGGER.info("Create a fop user agent.");
		final FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
		foUserAgent.setCreator(PDF_CREATOR_NAME);
		foUserAgent.setAccessibility(true);
		return foUserAgent;
	}

}
