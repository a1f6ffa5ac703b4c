/*
 * Builds one step and one test record from the XML configuration file, runs a single doStep call
 * on them and prints the DomainID field before and after.
 */
package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.steps.Step;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Vector;

public class App {
    
    /**
     * Manual driver: loads the configuration file named by args[0], runs the site-domain-step on one test record and
     * prints DomainID before and after.
     */
    public static void main(String[] args) throws Exception {
        Conf conf = ConfFactory.createXMLConf(args[0]);
        Logger.init(conf.getConf("logging"));
        // Logging and the transaction manager are set up from their configuration sections before
        // any step or record is created.
        TransactionManager.init(conf.getConf("transaction-manager"));
        Step step = (Step) InstanceFactory.newInstance(conf.getConf("steps").getConf("site-domain-step"));
        Record record = (Record) InstanceFactory.newInstance(conf.getConf("data-records").getConf("test-record"));
        System.out.println ("Domain id=" + record.getLongValue("DomainID"));
        // doStep writes its result into this list, so the second print reads the first element of
        // the list rather than the local record.
        Vector<Record> v = new Vector<Record>(1);
        // DomainName is set only after the first print, so the first line shows DomainID as the
        // record was built from configuration.
        record.setStringValue("DomainName", "1-mysitenew-1");
        step.doStep(record, v);
        System.out.println ("Domain id=" + v.firstElement().getLongValue("DomainID"));
    }
}
