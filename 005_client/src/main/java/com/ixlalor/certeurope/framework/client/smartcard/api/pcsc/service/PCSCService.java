/*
 * Exposes PC/SC card readers through the TokenService base class. Every reader lookup is forwarded
 * to one PCSCModule, which is created in the constructor and kept for the life of the service.
 * PCSCEventService is given to the base class as the event service type.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.service.TokenService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventObserver;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCModule;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCReader;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PCSCService extends TokenService<PCSCEventService, PCSCEventObserver> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PCSCService.class);
	
	private PCSCModule pcscModule;

	public PCSCService() throws InstantiationException, IllegalAccessException {
		this.pcscModule = new PCSCModule();
	}

	@Override
	protected Class<? extends PCSCEventService> getEventServiceClass() {
		return PCSCEventService.class;
	}

	public PCSCReader getReader(String readerName) {
		return pcscModule.getReader(readerName);
	}

	public List<PCSCReader> getReaders(boolean onlyWithTokenPresent) {
		return pcscModule.getReaders(onlyWithTokenPresent);
	}

	/**
	 * Counts by calling getReaders again on each call, so the module is queried afresh; no count
	 * is stored here.
	 */
	public int getReadersNumber(boolean onlyWithTokenPresent) {
		return getReaders(onlyWithTokenPresent).size();
	}
}
