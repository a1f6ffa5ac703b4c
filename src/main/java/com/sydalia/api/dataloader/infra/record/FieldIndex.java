package com.sydalia.api.dataloader.infra.record;

/**
 * Opaque handle of a field in a record, taken once by name and then used for fast access.
 */
public interface FieldIndex {
}
