/*
 * Builds the Spring property setup for a client application and turns on component scanning of the
 * client package. The static factory finds the folder that holds the application's jar or class
 * directory. It then stacks the application.properties bundled on the class path with an optional
 * file of the given name in that folder, and hands both to a PropertySourcesPlaceholderConfigurer.
 */
package com.ixlalor.certeurope.framework.client.configuration;

import com.ixlalor.certeurope.framework.client.ClientApplication;
import com.ixlalor.certeurope.framework.client.utils.exception.InitializationException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

@Configuration
@ComponentScan("com.ixlalor.certeurope.framework.client")
public class ClientConfiguration {


    private static final Logger LOGGER = LoggerFactory.getLogger(ClientApplication.class);


    /**
     * Builds a placeholder configurer from the bundled application.properties and, when present,
     * the given property file located next to the application jar.
     */
    public static <T extends ClientApplication> PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer(Class<T> clazz,
        String propertyFileName) throws InitializationException {
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        // Placeholders with no matching key are left as they are instead of failing context
        // start-up.
        configurer.setIgnoreUnresolvablePlaceholders(true);
        String path = null;
        try {
            URI jarUri = clazz.getProtectionDomain().getCodeSource().getLocation().toURI();
            File file = new File(jarUri);
            // When packaged, the code-source location is the jar file, so its parent folder is
            // used; when run from a classes directory, that directory is used as is. For example,
            // a jar at /opt/app/client.jar gives /opt/app.
            if (file.isFile()) {
                path = file.getParentFile().getPath();
            } else {
                path = file.getPath();
            }
            LOGGER.debug("JAR path {}", path);
        } catch (URISyntaxException e) {
            LOGGER.error("Error while getting Jar Path", e);
            // A malformed location URI stops start-up with the key cannotGetConfigurationPath.
            throw new InitializationException("cannotGetConfigurationPath");
        }
        List<Resource> resources = new ArrayList<>();
        resources.add(new ClassPathResource("application.properties", clazz.getClassLoader()));
        if (Objects.nonNull(path)) {
            File propertyFile = new File(path, propertyFileName);
            LOGGER.debug("Trying to find custom property file {}", propertyFile.getAbsoluteFile());
            if (propertyFile.exists()) {
                LOGGER.debug("File {} found", propertyFile.getAbsoluteFile());
                resources.add(new FileSystemResource(propertyFile));
            } else {
                LOGGER.debug("No custom property file found {}", propertyFileName);
            }
        }
        // Used only for logging. A resource that can't be resolved to a file throws IOException,
        // such as a class-path entry packed inside a jar, and then adds null to the joined text.
        LOGGER.debug("Using following property files = {}", resources.stream().map(r -> {
            try {
                return r.getFile().getAbsolutePath();
            } catch (IOException e) {
                LOGGER.debug("Error while getting property file path");
            }
            return null;
        }).collect(Collectors.joining(", ")));
        // Order matters: Spring lets properties in later locations override earlier ones, so the
        // file beside the jar wins over the bundled defaults.
        configurer.setLocations(resources.toArray(new Resource[resources.size()]));
        return configurer;
    }

}
