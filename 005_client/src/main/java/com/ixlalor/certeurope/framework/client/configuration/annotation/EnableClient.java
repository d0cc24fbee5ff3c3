/*
 * Runtime type annotation that makes Spring import ClientConfiguration, and with it component
 * scanning of the client package; it has no attributes of its own.
 */
package com.ixlalor.certeurope.framework.client.configuration.annotation;

import com.ixlalor.certeurope.framework.client.configuration.ClientConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
@Import({ ClientConfiguration.class })
public @interface EnableClient {

}
