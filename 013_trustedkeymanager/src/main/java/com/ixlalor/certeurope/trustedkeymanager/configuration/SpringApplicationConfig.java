/*
 * Wires the RA client beans into the Spring context: component scanning picks up the properties
 * holder and the REST template configuration, which are injected here and used to build the RA
 * user client and the RA tools against the configured server URL.
 */
package com.ixlalor.certeurope.trustedkeymanager.configuration;

import com.ixlalor.certeurope.framework.client.configuration.annotation.EnableClient;
import com.ixlalor.certeurope.ra.api.common.IRaTools;
import com.ixlalor.certeurope.ra.api.common.impl.StdRaTools;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.ra.client.user.impl.RaUserTemplate;
import com.ixlalor.certeurope.trustedkeymanager.common.RestTemplateConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Spring java configuration holder.
 */
@Configuration
@EnableClient
@ComponentScan(basePackages = {"com.ixlalor.certeurope.trustedkeymanager", "com.ixlalor.certeurope.certsigncenter.engine.signature"})
public class SpringApplicationConfig {

    @Autowired
    private TrustedKeyManagerProperties properties;
    @Autowired
    private RestTemplateConfiguration restTemplateConfiguration;

    @Bean
    public IRaUser raUserTemplate() throws Exception {
        // Asks the REST template configuration for its template; both beans here are built from
        // the same base URL property.
        return new RaUserTemplate(restTemplateConfiguration.restTemplate(), properties.getBaseUrl());
    }

    /**
     * RA tools bean, using the version without its "-" suffix.
     *
     * @return the RA tools
     */
    @Bean
    @Lazy
    public IRaTools raTools() throws Exception {
        // Lazy, so the version is read and split only when the bean is first needed;
        // "2.4.1-SNAPSHOT" gives "2.4.1", and a version without a dash is passed whole, while a
        // null version fails here with a NullPointerException.
        return new StdRaTools(properties.getBaseUrl(), restTemplateConfiguration.restTemplate(), properties.getVersion().split("-")[0]);
    }

}
