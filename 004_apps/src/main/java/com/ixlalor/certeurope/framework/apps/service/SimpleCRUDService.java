package com.ixlalor.certeurope.framework.apps.service;

import java.io.Serializable;

/**
 * Interface for commons CRUD operations. Only one DTO types is needed.
 *
 * @param <ID> The type of ids the entities in the store have
 * @param <DTO> Type of DTO we use to create/update/return
 */
public interface SimpleCRUDService<ID extends Serializable, DTO> extends CRUDService<ID, DTO, DTO> {
}
