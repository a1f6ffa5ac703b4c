package com.sydalia.infra.upgrade.v90tov95.db;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbAppTiers;
import com.sydalia.infra.db.DbApptiersConnection;
import com.sydalia.infra.db.DbApptiersConnections;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbEnvironments;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;

/**
 * Upgrade step that assigns diagram coordinates to every apptier of every environment. The order
 * comes from the apptier connections.
 */
public class UpdateApptiersLocation {
    public UpdateApptiersLocation() {
    }

    /**
     * This matrix is used to place apptiers on the APM model diagram.
     * Each row holds pairs of X and Y coordinates of apptier placement.
     * Row N holds the placement for N + 1 apptiers.
     */
    private int[][] m_locations =
            {
                    {40, 40},
                    {20, 40, 60, 40},
                    {20, 40, 40, 20, 60, 40},
                    {20, 40, 40, 20, 60, 40, 40, 60},
                    {20, 60, 20, 40, 40, 20, 60, 40, 60, 60},
                    {20, 20, 0, 40, 60, 20, 60, 40, 40, 60, 20, 40},
                    {20, 20, 0, 40, 60, 20, 60, 40, 60, 60, 20, 60, 20, 40},
                    {10, 60, 20, 60, 10, 40, 20, 40, 30, 20, 40, 20, 50, 40, 60, 40},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60, 20, 60},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60, 20, 60, 40, 60},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60, 20, 60, 40, 60, 60, 60},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60, 20, 60, 40, 60, 60, 60, 0, 80},
                    {0, 20, 20, 20, 40, 20, 60, 20, 80, 20, 0, 40, 20, 40, 40, 40, 60, 40, 80, 40, 0, 60, 20, 60, 40, 60, 60, 60, 0, 80, 20, 80}
            };

    /**
     * Updates environment apptiers location.
     */
    public void doWork() throws PssInternalException {
        //for each environment calculate apptiers location on the APM diagram
        DbEnvironments dbEnvironments = DbEnvironments.loadAll();
        for (DbEnvironment dbEnvironment : dbEnvironments) {
            // Skipping empty environments is required. With no apptiers, updateApptiers would
            // compute row -1 and index m_locations out of bounds.
            if (dbEnvironment.getTiersSortedByOrder().size() == 0)
                continue;

            // Holds apptier ids in placement order. A fresh list is used for each environment.
            ArrayList<Integer> apptiers = new ArrayList<>();
            //Sort apptiers by connection table
            sortApptiersByConnections(dbEnvironment, apptiers);
            //Update apptier location
            updateApptiers(apptiers);
        }
    }

    /**
     * Sort apptiers by connecting apptiers go first.
     * @param dbEnvironment a db environment
     * @param apptiers an array of apptiers
     */
    private void sortApptiersByConnections(DbEnvironment dbEnvironment, ArrayList<Integer> apptiers) throws PssInternalException {
        DbAppTiers allApptiers =  dbEnvironment.getTiersSortedByOrder();
        DbApptiersConnections dbApptiersConnections = DbApptiersConnections.loadByEnvironment(dbEnvironment);
        for (DbApptiersConnection dbApptiersConnection : dbApptiersConnections) {
            DbAppTier consumer = dbApptiersConnection.getConsumer();
            DbAppTier producer = dbApptiersConnection.getProducer();

            // Both lookups run before any change to the list, so the branches below see the
            // positions from before this connection.
            Integer consumerIndex = getIndex(apptiers, consumer);
            Integer producerIndex = getIndex(apptiers, producer);

            // A pair not seen yet is appended as consumer then producer, so each consumer sits
            // just before its producer.
            if (consumerIndex == null && producerIndex == null) {
                apptiers.add(consumer.getId());
                apptiers.add(producer.getId());
            } else if (consumerIndex == null && producerIndex != null) {
                apptiers.add(producerIndex, consumer.getId());
            } else if (consumerIndex != null && producerIndex == null) {
                // When the consumer is last in the list, the producer is appended; otherwise it
                // is inserted just after the consumer.
                if (apptiers.size() <= consumerIndex + 1)
                    apptiers.add(producer.getId());
                else
                    apptiers.add(consumerIndex + 1, producer.getId());
            }
        }

        //the rest of apptiers that doesn't have connection
        for (DbAppTier dbAppTier : allApptiers) {
            // Tiers left unplaced by the connections are appended in getTiersSortedByOrder order.
            // After this loop, every tier of the environment is in the list.
            if (!apptiers.contains(dbAppTier.getId()))
                apptiers.add(dbAppTier.getId());
        }
    }

    /**
     *
     * @param apptiers all apptiers
     * @param dbAppTier db apptier
     * @return an index if already exists the specified apptier in array, otherwise null
     * @throws PssInternalException
     */
    private Integer getIndex(ArrayList<Integer> apptiers, DbAppTier dbAppTier) throws PssInternalException {
        for (int i = 0; i < apptiers.size(); ++i) {
            if (apptiers.get(i) == dbAppTier.getId())
                return i;
        }

        // Null means absent, and callers test for it. Otherwise the first matching position is
        // returned.
        return null;
    }

    /**
     * Updates all apptiers for a given environment.
     * @param apptiers a list of apptiers
     * @throws PssInternalException
     */
    private void updateApptiers( ArrayList<Integer> apptiers) throws PssInternalException {
        // Row N places N + 1 apptiers, e.g. 3 apptiers use row 2: (20,40), (40,20), (60,40).
        // Beyond 16 apptiers the last row is used.
        int rowInLocationsMatrix = apptiers.size() - 1;
        if (rowInLocationsMatrix >= m_locations.length)
            rowInLocationsMatrix = m_locations.length -1;

        int locIndex = 0;
        int counter = 0;
        // Each row has two values per apptier, so the loop places row + 1 apptiers. The list is
        // never shorter than that.
        while (locIndex < m_locations[rowInLocationsMatrix].length) {
            int x = m_locations[rowInLocationsMatrix][locIndex++];
            int y = m_locations[rowInLocationsMatrix][locIndex++];
            updateApptierLocation(apptiers.get(counter++), x, y);
        }

        //if apptiers > rows in the matrix
        for (; counter < apptiers.size(); ++counter) {
            // The extra apptiers all get (0, 80), the same point as the 15th pair of the last row.
            // For example, 20 apptiers leave 4 stacked there.
            updateApptierLocation(apptiers.get(counter), 0, 80);
        }
    }

    /**
     * Updates apptier location.
     * @param id apptier id
     * @throws PssInternalException
     */
    private void updateApptierLocation(int id, int x, int y) throws PssInternalException {
        DbAppTier dbAppTier = DbAppTier.loadById(id, true);
        dbAppTier.setLocationX(x);
        dbAppTier.setLocationY(y);
        // Each apptier is reloaded and saved on its own.
        dbAppTier.update();
    }
}
