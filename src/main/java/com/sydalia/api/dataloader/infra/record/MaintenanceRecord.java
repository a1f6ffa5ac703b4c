package com.sydalia.api.dataloader.infra.record;

/**
 * A record sent through a step flow ahead of the data records, so steps can prepare for them.
 * Steps receive it through handleMaintenanceRecord instead of doStep.
 */
public class MaintenanceRecord extends DefaultRecord {
	private static final long serialVersionUID = 1L;

	public MaintenanceRecord() {
	}

	protected MaintenanceRecord(Catalog aCatalog) {
		super(aCatalog);
	}

	public Record createNew() {
		return new MaintenanceRecord(catalog);
	}
}
