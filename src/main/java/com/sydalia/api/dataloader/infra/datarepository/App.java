/*
 * Command-line exercisers for data repositories, each loading an XML configuration from the first
 * argument and printing results to standard output. main0 builds a repository from the
 * db-data-repository section and reloads it. It then runs a fixed mix of updates and inserts,
 * dumps every field of every record and releases the connection manager. main builds a
 * DbDataRepository from test-repository and runs lookups by ID and by name/zip constraint, plus
 * inserts, printing the whole table after each step through print.
 */
package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.connectionpool.ConnectionManager;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class App {
    public static void main0(String args[]) throws Exception {
        Logger.init();
        ConnectionManager cm = ConnectionManager.getInstance();

        // args[0] must hold the configuration path; running with no argument throws
        // ArrayIndexOutOfBoundsException.
        Conf conf = ConfFactory.createXMLConf(args[0]);
        DataRepository dr = (DataRepository) InstanceFactory.newInstance(conf.getConf("db-data-repository"));

        dr.reload();

        Record newR1 = dr.newRecord();
        newR1.setStringValue("s1", "AlexTest");
        newR1.setStringValue("s2", "Doe");
        newR1.setLongValue("pk", 1);
        newR1.setLongValue("l1", 11);
        newR1.setLongValue("l2", 12);
        newR1.setDoubleValue("d1", 0.11);
        newR1.setDoubleValue("d2", 0.12);

        // newR1 is updated before it is inserted and then inserted a second time, so the run
        // covers an update ahead of an insert and a repeated insert of the same record.
        dr.update(newR1);
        dr.insert(newR1);
        dr.insert(newR1);

        Record newR2 = dr.newRecord();
        newR2.setStringValue("s1", "Jordan");
        newR2.setStringValue("s2", "Smith");
        newR2.setLongValue("pk", 2);
        newR2.setLongValue("l1", 21);
        newR2.setLongValue("l2", 22);
        newR2.setDoubleValue("d1", 0.21);
        newR2.setDoubleValue("d2", 0.22);

        dr.update(newR2);
        dr.insert(newR2);
        dr.update(newR2);

        Record newR3 = dr.newRecord();
        newR3.setStringValue("s1", "Alex2");
        newR3.setStringValue("s2", "Doe2");
        // pk 1 repeats newR1's key, so the insert and updates below exercise a key clash with
        // different field values.
        newR3.setLongValue("pk", 1);
        newR3.setLongValue("l1", 111);
        newR3.setLongValue("l2", 112);
        newR3.setDoubleValue("d1", 0.111);
        newR3.setDoubleValue("d2", 0.112);

        dr.insert(newR3);
        dr.update(newR3);
        dr.update(newR1);

        Collection<ReadOnlyRecord> cl = dr.getAllDataRecords();
        Iterator<ReadOnlyRecord> it = cl.iterator();
        while (it.hasNext()) {
            System.out.println("---------------------------------");
            ReadOnlyRecord r = it.next();
            Enumeration<String> en = r.getFieldsName();
            while (en.hasMoreElements()) {
                String fn = en.nextElement().toString();
                System.out.print(fn + " = ");
                System.out.println(r.getObjectValue(fn).toString());
            }

        }

        cm.release();
    }


    public static void main(String[] args) throws Exception {
        Logger.init();

      Conf conf = ConfFactory.createXMLConf(args[0]);
      Conf repConf = conf.getConf("test-repository");
      DbDataRepository rep = (DbDataRepository) InstanceFactory.newInstance(repConf);
      rep.reload();
      System.out.println("Loaded");
      print(rep);
      findByID(6, rep);
      insert("L","l", rep);
      findByCo("J","j", rep);

   insert("J","j", rep);

   findByCo("G","g", rep);
   findByCo("B","b", rep);
   findByCo("A","a", rep);


      // System.exit ends the JVM even while other non-daemon threads are still running.
      System.exit(0);

    }
    /**
     * Prints the size, then each record through its toString; every step calls it, so the table
     * state is visible after each operation.
     */
    public static void print(DbDataRepository rep) throws Exception {
      Iterator<ReadOnlyRecord> iterator = rep.getAllDataRecords().iterator();
        System.out.println("Table: [size="+rep.size()+"]");
        while (iterator.hasNext()) {
          System.out.println( iterator.next());
        }
        System.out.println("=======================");
    }
    public static void findByID(int id, DbDataRepository rep) throws Exception {
      System.out.println("Finding ID=" + id);
      Record searchRecord = rep.newRecord();
      // Only the ID field is set; findByPK receives an otherwise fresh record from newRecord.
      searchRecord.setLongValue("ID", id);
      ReadOnlyRecord foundRecord = rep.findByPK(searchRecord);
      System.out.println("Rec=" + foundRecord);
      print(rep);
    }
    public static void findByCo(String  name, String zip, DbDataRepository rep) throws Exception {
      System.out.println("Finding Constraint name=" + name +", zip="+zip);
      Record searchRecord = rep.newRecord();
      // The search record carries only name and zip, the pair the constraint lookup is made on.
      searchRecord.setStringValue("name", name);
      searchRecord.setStringValue("zip", zip);
      ReadOnlyRecord foundRecord = rep.findByConstraint(searchRecord);
      System.out.println("Rec=" + foundRecord);
      print(rep);
    }
    public static void insert(String  name, String zip, DbDataRepository rep) throws Exception {
      System.out.println("Inserting: name=" + name +", zip="+zip);
      Record insertRecord = rep.newRecord();
      insertRecord.setStringValue("name", name);
      insertRecord.setStringValue("zip", zip);
      insertRecord.setStringValue("waste", "A Wasted String");
      // ID is set to -1 and waste carries a filler string; the record is printed after insert to
      // show what the insert left in it.
      insertRecord.setLongValue("ID", -1);
      rep.insert(insertRecord);
      System.out.println("Rec=" + insertRecord);
      print(rep);
    }


}
