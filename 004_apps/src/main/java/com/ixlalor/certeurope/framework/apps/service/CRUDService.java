package com.ixlalor.certeurope.framework.apps.service;

import com.ixlalor.certeurope.framework.apps.service.fragment.reader.ReaderService;
import com.ixlalor.certeurope.framework.apps.service.fragment.writer.WriterService;

import java.io.Serializable;

/**
 * Interface for commons CRUD operations
 *
 * @param <ID> The type of ids the entities in the store have
 * @param <INPUT> The type of the object we want to create
 * @param <OBJECT> The type of object we want to create
 */
public interface CRUDService<ID extends Serializable, OBJECT, INPUT> extends ReaderService<ID, OBJECT>, WriterService<ID, OBJECT, INPUT> {
}
