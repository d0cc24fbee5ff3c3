/*
 * Spring component that joins two injected properties into a version label; with neither property
 * set, getVersion returns "CertSignCenter-Service : unknown".
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VersionUtils {

	@Value("${app.version:unknown}")
	String VERSION;

	@Value("${app.artifactId:CertSignCenter-Service}")
	String ARTIFACTID;

    public String getVersion(){
      final StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(ARTIFACTID)
                   .append(" : ").append(VERSION);
      return stringBuilder.toString();
   }
}
