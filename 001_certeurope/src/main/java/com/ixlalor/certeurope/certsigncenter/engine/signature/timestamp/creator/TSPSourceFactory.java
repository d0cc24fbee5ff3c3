/*
 * Builds a DSS CompositeTSPSource from a set of timestamp parameter entries: one primary plus any
 * number of fallbacks. create first rejects a null or empty set and any entry lacking a provider
 * or URL. It then takes the first element yielded by the set's iterator as primary at position 0,
 * and the remaining elements at positions 1 to n. All of them go into a LinkedHashMap that keeps
 * the primary first. Which element becomes primary therefore depends on the iteration order of the
 * set passed in. Each entry becomes either an online HTTP source or a host:port socket source,
 * using the injected timeouts.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.creator;

import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.cryptomathic.CryptomathicTSPSource;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.api.impl.InfoCertTimestampDataloader;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TSPProvider;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import eu.europa.esig.dss.model.DSSException;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.x509.tsp.CompositeTSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TSPSourceFactory {
    /**
     * Applied to the HTTP data loader and to the host:port source; the branch that builds its data
     * loader from the parameter object does not use these values.
     */
    @Value("${ts.service.timeout.connection}")
    private int timeoutConnection;
    
    @Value("${ts.service.timeout.socket}")
    private int timeoutSocket;
    
    public TSPSource create(Set<TimeStampParameters> timeStampParametersSet)
    {
        // A null set fails here with a NullPointerException, while an empty set reaches the check
        // below and fails with a DSSException.
        Objects.requireNonNull(timeStampParametersSet, "timeStampParametersSet cannot be null!");
        
        checkTimeStampParametersSet(timeStampParametersSet);
        
        final CompositeTSPSource compositeTSPSource = new CompositeTSPSource();
        // Keys are the provider name followed by the position, such as the name plus 0 for the
        // primary and plus 1 and 2 for two fallbacks. Positions differ, so two entries with the
        // same provider never overwrite each other.
        final Map<String, TSPSource> tspSources = new LinkedHashMap<>();
        
        final TimeStampParameters primaryTSPParams = getPrimaryTSPParams(timeStampParametersSet);
        putTSPPrimarySource(primaryTSPParams, tspSources);
        
        //populate fall back timestamp sources
        final Set<TimeStampParameters> fallbackTimestampProfileSet = getParamsSetWithoutPrimary(primaryTSPParams, timeStampParametersSet);
        populateFallbackTspSources(fallbackTimestampProfileSet, tspSources);
        
        compositeTSPSource.setTspSources(tspSources);
        
        return compositeTSPSource;
    }
    
    private Set<TimeStampParameters> getParamsSetWithoutPrimary(TimeStampParameters parameters, Set<TimeStampParameters> timeStampParametersSet)
    {
        // Relies on the equals method of the parameters type, so every element equal to the
        // primary is dropped.
        return timeStampParametersSet.stream()
                .filter(timestampProfile -> !timestampProfile.equals(parameters))
                .collect(Collectors.toSet());
    }
    
    private void putTSPPrimarySource(TimeStampParameters primaryTSPParams, Map<String, TSPSource> tspSources)
    {   
        putTSPSource(0, primaryTSPParams, tspSources);
    }
    
    private void putTSPSource(int position, TimeStampParameters timeStampParameters, Map<String, TSPSource> tspSources)
    {
        // A null provider was rejected by the check in create. Every provider other than this
        // first constant takes the else branch.
        if (timeStampParameters.getProvider().equals(TSPProvider.INFOCERT))
        {
            tspSources.put(TSPProvider.INFOCERT.name() + position, getInfoCertTSPSource(timeStampParameters));
        } else {
            // Only the URL is passed on in this branch; other fields of the parameters are not
            // used.
            tspSources.put(TSPProvider.CRYPTOMATHIC.name() + position, getCryptomathicTSPSource(timeStampParameters.getUrl()));    
        }
    }
    
    private TimeStampParameters getPrimaryTSPParams(Set<TimeStampParameters> timeStampParametersSet)
    {
        return timeStampParametersSet.stream()
                .findFirst()
                .orElseThrow(() -> new DSSException("No Primary TimeStamp profile is configured"));
    }
    
    private void populateFallbackTspSources(Set<TimeStampParameters> timeStampParametersSet, Map<String, TSPSource> tspSources)
    {
        Iterator<TimeStampParameters> iterator = timeStampParametersSet.iterator();
        
        if (!timeStampParametersSet.isEmpty())
        {
            // The iterator is advanced in step with the counter, so with three fallbacks they get
            // positions 1, 2 and 3 in the iterator's order.
            for (int i = 0; i < timeStampParametersSet.size(); i++)
            {
                TimeStampParameters timeStampParameters = iterator.next();
                putTSPSource((i + 1) , timeStampParameters, tspSources);
            }    
        }
        
        
    }
    
    private TSPSource getInfoCertTSPSource(TimeStampParameters timeStampParameters)
    {
        // The data loader is built from the whole parameter object, unlike the other branch, which
        // uses only the URL.
        final InfoCertTimestampDataloader infoCertDataLoader = new InfoCertTimestampDataloader(timeStampParameters);
        final OnlineTSPSource infoCertTspSource = new OnlineTSPSource(timeStampParameters.getUrl());
        infoCertTspSource.setDataLoader(infoCertDataLoader);
        
        return infoCertTspSource;
    }
    
    private TSPSource getCryptomathicTSPSource(String url)
    {
        if (url.toLowerCase().startsWith("http")) {
            return getOnlineTSPSource(url);
        } else
        {
            return getCryptomathicTSService(url);
        }
    }
    
    private OnlineTSPSource getOnlineTSPSource(String tsUrl)
    {
        // A new loader is created per source, so each source carries its own copy of the timeouts.
        final TimestampDataLoader commonsHttpDataLoader = new TimestampDataLoader();
        
        commonsHttpDataLoader.setTimeoutConnection(timeoutConnection);
        commonsHttpDataLoader.setTimeoutSocket(timeoutSocket);
        
        final OnlineTSPSource tspSource = new OnlineTSPSource(tsUrl); 
        tspSource.setDataLoader(commonsHttpDataLoader);
        
        return tspSource;
    }
    
    private CryptomathicTSPSource getCryptomathicTSService(String tsUrl) {
        
        try {
            // Only the first two parts are used, so "a:1:2" gives host "a" and port 1. A value
            // with no colon fails on index 1, and a non-numeric port fails in parseInt; both are
            // wrapped below.
            String hostAndPort[] = tsUrl.split("\\:");
            CryptomathicTSPSource tspSource = new CryptomathicTSPSource(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            tspSource.setTimeouts(timeoutConnection, timeoutSocket);
            return tspSource;
        } catch (Exception e) {
            throw new DSSException("error with Cryptomathic timestamp server configuration : ", e);
        }
    }

    private void checkTimeStampParametersSet(Set<TimeStampParameters> timeStampParametersSet)
    {
        if (CollectionUtils.isEmpty(timeStampParametersSet))
        {
            throw new DSSException("timeStampParametersSet cannot be empty");
        }
        
        // Every entry is checked, but only a generic message is reported, without saying which
        // entry failed.
        Set<TimeStampParameters> invalidTimestampParameters = timeStampParametersSet.stream()
                .filter(timeStampParameters -> Objects.isNull(timeStampParameters.getProvider()) || Objects.isNull(timeStampParameters.getUrl()))
                .collect(Collectors.toSet());
        
        if (!CollectionUtils.isEmpty(invalidTimestampParameters))
        {
            throw new DSSException("timeStampParametersSet contains invalid values");
        }
    }
}
