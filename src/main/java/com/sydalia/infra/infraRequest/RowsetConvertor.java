/*
 * Converts the infra environments into one XML document that nests environment, app tier and
 * instance elements, with tag names taken from RowsetConvertorParameters. getNestedRowset builds
 * one element per environment through getEnvironment, which adds each app tier through getAppTier,
 * which in turn adds each instance inline. Every value goes through add, which writes it as the
 * text of a new child element.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the sitemap's nested rowset: environments, their app tiers and the instances of each
 * tier, from the infra DB rows.
 */
public class RowsetConvertor {

	/**
	 * @param userId the user whose environments are listed (with the environments that are not
	 * per user); null lists every environment.
	 */
	public Document getNestedRowset(Element service, String userId) throws PssInternalException {
		// A null user loads every environment; any other value uses the per-user load.
		DbEnvironments environments = (userId == null) ? DbEnvironments.loadAll() : DbEnvironments.loadAllForUserIncludingOriginal(userId);
		Element envsXml = new Element(RowsetConvertorParameters.envsElement);
		for (Iterator<DbEnvironment> itr = environments.iterator(); itr.hasNext();) {
			envsXml.addContent(getEnvironment(itr.next()));
		}
		// The environments element becomes the document root, and it stays empty when no
		// environment is loaded.
		return new Document(envsXml);
	}

	private Element getEnvironment(DbEnvironment environment) throws PssInternalException {
		Element envXml = new Element(RowsetConvertorParameters.envElement);
		add(envXml, RowsetConvertorParameters.envidElement, environment.getId());
		add(envXml, RowsetConvertorParameters.envNameElement, environment.getName());
		add(envXml, RowsetConvertorParameters.envCorrelationTypeElement, environment.getCorrelationCode());
		add(envXml, RowsetConvertorParameters.envTacApplicationElement, environment.getTacApplication());
		Element tiersXml = new Element(RowsetConvertorParameters.apptiersElement);
		// App tiers appear in the order that getAppTiersSorted returns them.
		for (DbAppTier appTier : environment.getAppTiersSorted()) {
			tiersXml.addContent(getAppTier(appTier));
		}
		// In JDOM, addContent returns the element it was called on, so this returns the
		// environment element with its tiers child attached.
		return envXml.addContent(tiersXml);
	}

	private Element getAppTier(DbAppTier appTier) throws PssInternalException {
		Element tierXml = new Element(RowsetConvertorParameters.apptierElement);
		add(tierXml, RowsetConvertorParameters.apptieridElement, appTier.getId());
		add(tierXml, RowsetConvertorParameters.apptierNameElement, appTier.getName());
		add(tierXml, RowsetConvertorParameters.apptierTechElement, appTier.getTechnologyCode().getCode());
		add(tierXml, RowsetConvertorParameters.apptierOrderElement, appTier.getOrder());
		add(tierXml, RowsetConvertorParameters.apptierFrontendElement, appTier.getFrontEnd());
		add(tierXml, RowsetConvertorParameters.apptierTacOrderElement, appTier.getTacOrder());
		add(tierXml, RowsetConvertorParameters.apptierApplicationElement, appTier.getApplicationCode());
		add(tierXml, RowsetConvertorParameters.apptierSprOrderElement, appTier.getSprOrder());
		Element instancesXml = new Element(RowsetConvertorParameters.instancesElement);
		// Each instance element also carries the id and name of the instance's server.
		for (DbInstance instance : appTier.getInstanceAppTiers().getInstances()) {
			Element instanceXml = new Element(RowsetConvertorParameters.instanceElement);
			add(instanceXml, RowsetConvertorParameters.instanceidElement, instance.getId());
			add(instanceXml, RowsetConvertorParameters.instanceNameElement, instance.getName());
			add(instanceXml, RowsetConvertorParameters.instanceServerIdElement, instance.getServer().getId());
			add(instanceXml, RowsetConvertorParameters.instanceServerNameElement, instance.getServer().getName());
			instancesXml.addContent(instanceXml);
		}
		return tierXml.addContent(instancesXml);
	}

	private static void add(Element parent, String name, Object value) {
		// A null value becomes empty text, and any other value is written through toString. An id
		// of 42 gives the text "42", and a missing TAC application still produces its element,
		// with no text.
		parent.addContent(new Element(name).setText(value == null ? "" : value.toString()));
	}
}
