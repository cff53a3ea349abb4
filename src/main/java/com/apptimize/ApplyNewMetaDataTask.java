/*
 * Applies freshly fetched metadata for SyncManager. The task returns without effect if the active
 * snapshot is newer. Otherwise it stores the new config, gives the targeting context this sequence
 * number and processes the snapshot.
 */
package com.apptimize;

import java.util.Set;

class ApplyNewMetaDataTask implements Runnable {
    private final SyncManager owner;
    private final int sequenceNumber;
    private final MetaMetaData newMetaMetaData;
    private final ActionMessage newMetaData;
    private final Payload previousResultsV3;
    private final Set variantsForced;
    private final TargetingContext filterState;

    ApplyNewMetaDataTask(SyncManager owner, int sequenceNumber, MetaMetaData newMetaMetaData, ActionMessage newMetaData, Payload previousResultsV3, Set variantsForced, TargetingContext filterState) {
        this.owner = owner;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override
    public void run() {
        {
            final MetaMetaData prevResponse = owner.getActiveSnapshot();
            // Only a strictly greater version blocks the update: with 12 active, an incoming 12 is
            // applied, but with 13 active an incoming 12 returns here.
            final boolean newerActive = (prevResponse != null) &&
                    (prevResponse.getTask().getVersion() > sequenceNumber);

            // a newer snapshot is already active
            if (newerActive) return;
        }

        // The config is set before processSnapshot, so a failure in processing leaves the new
        // config active.
        owner.activeState.setConfig(newMetaMetaData);

        // The context handed on carries this task's sequence number.
        final TargetingContext updatedFilterState = filterState.withVersion(sequenceNumber);

        owner.processSnapshot(newMetaData, previousResultsV3, newMetaMetaData, variantsForced, updatedFilterState);
    }
}
