package com.apptimize;

import java.util.Set;

class MetaDataUpdateTask2 implements Runnable {
    private final SyncManager outer;
    private final int sequenceNumber;
    private final MetaMetaData newMetaMetaData;
    private final ActionMessage newMetaData;
    private final Payload previousResultsV3;
    private final Set variantsForced;
    private final TargetingContext filterState;

    MetaDataUpdateTask2(SyncManager outer, int sequenceNumber, MetaMetaData newMetaMetaData, ActionMessage newMetaData, Payload previousResultsV3, Set variantsForced, TargetingContext filterState) {
        this.outer = outer;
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
            final MetaMetaData prevResponse = outer.getActiveSnapshot();
            final boolean sameLine = (prevResponse != null) &&
                    (prevResponse.getTask().getVersion() > sequenceNumber);

            // a newer snapshot is already active
            if (sameLine) return;
        }

        outer.activeState.setConfig(newMetaMetaData);

        final TargetingContext updatedFilterState = filterState.withVersion(sequenceNumber);

        outer.processSnapshot(newMetaData, previousResultsV3, newMetaMetaData, variantsForced, updatedFilterState);
    }
}
