/*
 * Posts a token serial number and UUID as a JSON object to the OTP request resource and returns
 * the ContactInfo parsed from the reply body.
 */
package com.ixlalor.certeurope.ra.client.user.impl;

import static com.google.common.base.Preconditions.checkArgument;

import com.ixlalor.certeurope.ra.api.common.impl.TemplateBase;
import com.ixlalor.certeurope.ra.client.user.IUserOtpRequestOperations;
import com.ixlalor.certeurope.ra.client.user.model.ContactInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Implemented Spring template class for the OTP requests resource
 *
 */
public class UserOtpRequestTemplate extends TemplateBase implements IUserOtpRequestOperations {

    private final URI resourceUri;

    public UserOtpRequestTemplate(final String baseUrl, final String resourcePath, final RestTemplate restTemplate) {
        super(baseUrl, resourcePath, restTemplate);
        this.resourceUri = this.collectionUri;
    }

    @Override
    public ContactInfo requestOtp(final String tokenSn, final String uuid) {
        checkArgument(tokenSn != null);
        checkArgument(uuid != null);
        // The JSON keys are tokenSn and tokenUuid, so the uuid argument is sent under tokenUuid,
        // as in {"tokenSn":"A1","tokenUuid":"u-1"}. Null arguments are rejected above with
        // IllegalArgumentException before this map is built.
        final Map<String, String> request = new HashMap<>();
        request.put("tokenSn", tokenSn);
        request.put("tokenUuid", uuid);
        final RequestEntity<Map<String, String>> requestEntity = RequestEntity.post(resourceUri)
                .contentType(MediaType.APPLICATION_JSON).body(request);
        final ResponseEntity<ContactInfo> responseEntity = restTemplate.exchange(requestEntity, ContactInfo.class);
        return responseEntity.getBody();
    }

}
