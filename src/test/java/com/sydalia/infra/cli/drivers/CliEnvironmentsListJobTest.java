package com.sydalia.infra.cli.drivers;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.cli.CliScript;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;

import java.io.File;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The environments list of the command line, run through CliScript against the main server
 * started in this JVM. The rows a setup would write (virtual machine instance 4711 in environment
 * 4720, Oracle instance 4712 in environment 4730) are put into its database after the start.
 */
public class CliEnvironmentsListJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		MainServerTestSupport.start();
		String[] rows = {
			"PS_INSM_SERVER_MACHINE VALUES(4700,0,'agent47','agent47','T','T',22047,'/tmp/a47','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL",
			"PS_INCE_INSTANCE VALUES(4711,'vm47','VM',4700,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INCE_INSTANCE VALUES(4712,'orcl47','OR',4700,NULL,'T',NULL,NULL,NULL,20,5,'','','','','T','F'",
			"PS_INEN_ENVIRONMENT VALUES(4720,0,'virtual47',NULL,NULL,-1,4720,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INEN_ENVIRONMENT VALUES(4730,0,'plain47',NULL,NULL,-1,4730,'F',NULL,NULL,NULL,NULL,NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4721,4720,'vm','VM','OS',NULL,0,0,0,'F',NULL,NULL",
			"PS_INAP_APP_TIER VALUES(4731,4730,'db','OR','DB',NULL,0,0,0,'F',NULL,NULL",
			"PS_INII_INSTANCE_APPTIER VALUES(4711,4721", "PS_INII_INSTANCE_APPTIER VALUES(4712,4731" };
		MainServerTestSupport.insertRows(rows);
	}

	@Test
	public void environmentsTellWhetherTheyHoldAVirtualMachine() throws Exception
	{
		CliScript.runCli(CliJobSupport.withAdmin("-action", "environments-list", "-output-file", "environments.xml"), false);
		Element list = new SAXBuilder().build(new File("environments.xml")).getRootElement();
		assertEquals("T", XPath.newInstance("string(environment[ENV_NAME='virtual47']/VM_INDICATOR)").valueOf(list));
		assertEquals("F", XPath.newInstance("string(environment[ENV_NAME='plain47']/VM_INDICATOR)").valueOf(list));
	}
}
