/*
 * Spring configuration that, as a bean post-processor, finds each IRaUser bean before its init
 * callbacks run, takes that bean's RestTemplate and builds a MockServer from it with the
 * configured server URL and mock flag; other beans pass through unchanged.
 */
package com.ixlalor.certeurope.trustedkeymanager.mock;

import com.ixlalor.certeurope.ra.api.common.impl.RestTemplateBuilder;
import com.ixlalor.certeurope.ra.client.user.IRaUser;

import org.springframework.beans.BeansException;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class MockServerConfiguration implements BeanPostProcessor {

    /**
     * Default template, replaced by the IRaUser bean's own template whenever one is processed.
     */
    private RestTemplate restTemplate = new RestTemplateBuilder().build();

    @Value("${tkm.server.mock}")
    private boolean userMock;

    @Value("${tkm.server.url}")
    private String baseUrl;

    protected MockServer mockServer() {
        return new MockServer(restTemplate, baseUrl, userMock);
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (IRaUser.class.isInstance(bean)) {
            // Reads the field named restTemplate directly, bypassing getters, so the bean's class
            // must declare a field with that name.
            restTemplate = (RestTemplate) new DirectFieldAccessor(bean).getPropertyValue("restTemplate");
            mockServer();
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Nothing is done after initialization; the work happens only in the before-initialization
        // step.
        return bean;
    }
}
