/*
 * Runs independent checks of the commons helpers. SIREN validation is tested with its Luhn key,
 * and requiredString must refuse null. A minimal annotation-configured Spring MVC context served
 * through MockMvc checks the /version endpoint. Uploads with an RFC 5987 file name and a
 * Content-length that may differ from the body are built by upload. PropertiesManager is read
 * before and after loading a classpath file.
 */
package com.ixlalor.certeurope.framework.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.ixlalor.certeurope.framework.commons.configuration.VersionConfiguration;
import com.ixlalor.certeurope.framework.commons.properties.PropertiesManager;
import com.ixlalor.certeurope.framework.commons.service.IVersionService;
import com.ixlalor.certeurope.framework.commons.service.VersionService;
import com.ixlalor.certeurope.framework.commons.upload.DocumentUtil;
import com.ixlalor.certeurope.framework.commons.upload.ServletFileUploadFactory;
import com.ixlalor.certeurope.framework.commons.utils.SirenValidator;
import com.ixlalor.certeurope.framework.commons.utils.SpringBeanCreations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

class CommonsJobsTest {

    @Test
    void sirenIsCheckedWithItsLuhnKey() {
        // Spaces are ignored. The Luhn check of 732829320, doubling every second digit from the
        // right (2 to 4, 9 to 18 to 9, 8 to 16 to 7, 3 to 6), sums to 40, a multiple of 10. The
        // result is a four-character prefix, a space, then the nine digits.
        assertEquals("0002 732829320", SirenValidator.siren("732 829 320"));
        assertEquals("0001 732829320", SirenValidator.siren("0001732829320"));
        // Changing the last digit to 1 makes the Luhn sum 41, and a value of eight digits is
        // refused as well.
        assertThrows(IllegalArgumentException.class, () -> SirenValidator.siren("732829321"));
        assertThrows(IllegalArgumentException.class, () -> SirenValidator.siren("73282932"));
    }

    @Test
    void requiredStringRefusesAMissingValue() {
        SpringBeanCreations.requiredString("https://localhost:8443", "ra.url is required");
        // A null value must fail with BeanCreationException carrying the given message.
        assertThrows(BeanCreationException.class, () -> SpringBeanCreations.requiredString(null, "ra.url is required"));
    }

    /**
     * Enables Spring MVC and imports VersionConfiguration, so the endpoint is registered next to
     * the IVersionService bean below.
     */
    @Configuration
    @EnableWebMvc
    @Import(VersionConfiguration.class)
    static class WebHost {
        @Bean
        IVersionService versionService() {
            // Uses the package of DispatcherServlet, so the version comes from the Spring MVC
            // jar's implementation version.
            return new VersionService(DispatcherServlet.class.getPackage());
        }
    }

    @Test
    void versionEndpointAnswersTheVersionServicesVersion() throws Exception {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebHost.class);
        // A mock servlet context is set before refresh, because a web application context needs
        // one.
        context.setServletContext(new MockServletContext());
        context.refresh();
        MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(context).build();

        // The expected answer is the package name, a space, then the package's implementation
        // version.
        String expected = "org.springframework.web.servlet " + DispatcherServlet.class.getPackage().getImplementationVersion();
        mockMvc.perform(get("/version")).andExpect(status().isOk()).andExpect(content().string(expected));
        context.close();
    }

    private static MockHttpServletRequest upload(byte[] body, int announcedLength) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("application/pdf");
        // The filename* parameter is percent-encoded UTF-8 following RFC 5987.
        request.addHeader("Content-disposition", "attachment; filename*=UTF-8''r%C3%A9sum%C3%A9%20sign%C3%A9.pdf");
        // The announced length can differ from the body, which lets the last case send a body
        // shorter than its Content-length.
        request.addHeader("Content-length", String.valueOf(announcedLength));
        request.setContent(body);
        return request;
    }

    @Test
    void singleFileUploadKeepsTheBodyAndTheRfc5987FileName() throws Exception {
        byte[] body = "%PDF-1.4 contract".getBytes(StandardCharsets.US_ASCII);
        MockServletContext servletContext = new MockServletContext();
        // The servlet context's temporary-directory attribute is set to the JVM's temporary
        // directory before extraction.
        servletContext.setAttribute("javax.servlet.context.tempdir", new File(System.getProperty("java.io.tmpdir")));

        // Comparing Arrays.toString output gives a readable difference if the bytes differ.
        assertEquals(Arrays.toString(body),
                Arrays.toString(DocumentUtil.extractDocumentInputFromRequest(servletContext, upload(body, body.length), "file")));

        List<FileItem> items = ServletFileUploadFactory.progress(new DiskFileItemFactory()).parseRequest(upload(body, body.length));
        // The file name must be percent-decoded as UTF-8, accents and space included.
        assertEquals("résumé signé.pdf", items.get(0).getName());

        // a body shorter than its Content-length is refused
        assertThrows(IllegalArgumentException.class,
                () -> DocumentUtil.extractDocumentInputFromRequest(servletContext, upload(body, body.length + 10), "file"));
    }

    @Test
    void propertiesManagerReadsTypedValuesFromTheClasspath() {
        PropertiesManager properties = new PropertiesManager();
        // Reading before loadProperties fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> properties.getString("app.name"));

        properties.loadProperties("commons-test.properties");
        assertEquals("tkm", properties.getString("app.name"));
        // Typed getters convert the text values, and getList returns the entries in file order.
        assertEquals(3, properties.getInt("app.retries"));
        assertFalse(properties.getBoolean("app.checkVersion"));
        assertEquals(Arrays.asList("a.example", "b.example", "c.example"), properties.getList("app.hosts"));
        // A missing key with a default returns the default. Without a default, it throws.
        assertEquals("fallback", properties.getString("app.missing", "fallback"));
        assertThrows(RuntimeException.class, () -> properties.getString("app.missing"));
    }
}
