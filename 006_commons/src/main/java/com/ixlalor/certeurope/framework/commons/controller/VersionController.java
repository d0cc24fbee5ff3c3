/*
 * Exposes a GET endpoint at /version that returns the string from the injected IVersionService
 * bean, adding no logic of its own.
 */
package com.ixlalor.certeurope.framework.commons.controller;

import com.ixlalor.certeurope.framework.commons.service.IVersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class VersionController {

    @Autowired
    IVersionService versionService;

    @RequestMapping(value = "/version", method = RequestMethod.GET)
    public String getVersion() {
        return versionService.getVersion();
    }
}
