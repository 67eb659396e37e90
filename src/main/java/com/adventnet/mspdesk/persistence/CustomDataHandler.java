package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/**
 * Called by the persistence layer to fill in a DataObject before it is stored.
 */
public interface CustomDataHandler {

    void handleDataObject(DataObject dObj) throws Exception;
}
