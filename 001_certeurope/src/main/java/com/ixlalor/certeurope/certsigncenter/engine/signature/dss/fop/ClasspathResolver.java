/*
 * Serves resource reads for FOP: URIs with the "classpath" scheme are loaded through this class's
 * class loader, while all other URIs and every output stream go to FOP's default resolver.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.dss.fop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;

/**
 * Permet la résolution des resources en rassemblant le classpath et le répertoire courant.
 */
public class ClasspathResolver implements ResourceResolver {

	private final ResourceResolver wrapped = ResourceResolverFactory.createDefaultResourceResolver();

	@Override
	public Resource getResource(URI uri) throws IOException {
		if ("classpath".equals(uri.getScheme())) {
			// The scheme-specific part is used as the resource path, so "classpath:fonts/a.ttf"
			// looks up "fonts/a.ttf".
			final URL url = this.getClass().getClassLoader().getResource(uri.getSchemeSpecificPart());
			if (url == null) {
				// A missing resource fails with FileNotFoundException rather than returning null.
				throw new FileNotFoundException("No resource " + uri.getSchemeSpecificPart() + " on the classpath");
			}
			return new Resource(url.openStream());
		} else {
			return wrapped.getResource(uri);
		}
	}

	@Override
	public OutputStream getOutputStream(URI uri) throws IOException {
		// Writes are never redirected to the classpath.
		return wrapped.getOutputStream(uri);
	}

}
