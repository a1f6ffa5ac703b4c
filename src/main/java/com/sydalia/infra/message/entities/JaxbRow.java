/*
 * Abstract JAXB base type for row elements, bound to the XML type "row" in namespace "main". Each
 * subclass inherits two optional string attributes, rownum and filled, read and written through
 * plain getters and setters. The XmlSeeAlso list pulls the listed subclasses into any JAXB context
 * built from this base, so a field declared as this type can carry any of them.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access JAXB reads and writes the two fields directly, so logic added to the getters
 * or setters is bypassed during marshalling and unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="row", namespace= "main")
@XmlSeeAlso({
	// A subclass left off this list is bound only if the JAXB context is created with it some
	// other way.
	JaxbBasicEnvironmentRow.class,
	JaxbBasicApptierRow.class,
	JaxbGetAlertsGeneralSettingsHistoricalPeriod.class,
	JaxbGetAlertsGeneralSettingsMaxRows.class,
	JaxbUpdateAlertsGeneralSettingsResponce.class,
	JaxbGetAlertsMailSettings.class,
	JaxbUpdateAlertsMailSettingsResponce.class,
	JaxbUpdateAlertsMOMSettingsResponce.class,
	JaxbGetAlertsMOMSettings.class,
	JaxbGetAlertsSNMPSettings.class,
	JaxbGetAlertsSNMPSettingsVersion.class,
	JaxbGetAlertsSNMPSettingsTrapVersion.class,
	JaxbUpdateAlertsSNMPSettingsResponce.class,
	JaxbBasicInstanceRow.class,
	JaxbUpdateAlertsInstanceSettingsResponce.class,
	JaxbGetMetricDescriptionTab.class,
	JaxbGetMetricSchedulingTab.class,
	JaxbGetMetricRegularThresholdsTab.class,
	JaxbGetMetricParentThresholdsTab.class,
	JaxbGetMetricSonsThresholdsTab.class,
	JaxbGetMetricFocalsThresholdsTab.class,
	JaxbGetMetricAgentsThresholdsTab.class,
	JaxbGetMetricAgentsTypesTab.class,
	JaxbGetMetricAgentsServerInstanceExcludeListTab.class,
	JaxbGetMetricLicensesThresholdTab.class,
	JaxbGetMetricActionsSummary.class,
	JaxbGetMetricActionsDetails.class,
	JaxbGetInstanceDefaultMail.class,
	JaxbGetCustomizedMetricResponse.class,
	JaxbAlertsMetricAvailability.class,
	JaxbEnableAvailabilityMetricsResponce.class,
	JaxbDisableAllMetricsResponce.class,
	JaxbMetricThresholdsParentRow.class,
	JaxbMetricThresholdsFocalsRow.class,
	JaxbMetricThresholdsAgentsRow.class,
	JaxbMetricThresholdsLicensesRow.class,
	JaxbMetricActionRow.class,
	JaxbAlertsMetricForOperation.class,
	JaxbGetMetricCompactDetails.class,
	JaxbAlertsInstanceNameFilter.class,
	JaxbAlertsApptierNameFilter.class,
	JaxbAlertsEnvironmentNameFilter.class,
	JaxbCopyMetricsSettingsResponce.class,
	JaxbDashboardCategory.class,
	JaxbDashboardEntity.class
})
public abstract class JaxbRow implements MessageObjectInterface {
	// Mapped as an XML attribute, not a child element; a null value leaves the attribute out of
	// the output.
	@XmlAttribute
	protected String rownum;
	@XmlAttribute
	protected String filled;

	/**
	 * Gets the value of the rownum property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRownum() {
		// Returns the raw attribute text; nothing here parses it as a number, so callers must do
		// that themselves.
		return rownum;
	}

	/**
	 * Sets the value of the rownum property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRownum(String value) {
		// No validation: null, empty or non-numeric text is stored exactly as given.
		this.rownum = value;
	}

	/**
	 * Gets the value of the filled property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFilled() {
		return filled;
	}

	/**
	 * Sets the value of the filled property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFilled(String value) {
		// Stored as given with no check, like rownum; null drops the attribute on output.
		this.filled = value;
	}

}
