/*
 * Maps enum constants to small integer codes indexed by ordinal, numbering each enum's listed
 * constants from 1 in the order their assignments appear.
 */
package com.apptimize;

class EnumOrdinalMaps {

    /**
     * Slots not set below stay 0. Each assignment sits in its own try, so a NoSuchFieldError for a
     * constant absent at runtime leaves only that slot 0 and does not abort the static
     * initializer.
     */
    static final int [] resultTypeOrdinals = new int[ResultType.values().length];
    static {
        try {
            resultTypeOrdinals[ResultType.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            resultTypeOrdinals[ResultType.FAILURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            resultTypeOrdinals[ResultType.PENDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            resultTypeOrdinals[ResultType.CANCELLED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }

    /**
     * Same scheme for MessageType: REQUEST gives 1, RESPONSE 2, NOTIFICATION 3.
     */
    static final int [] messageTypeOrdinals = new int[MessageType.values().length];
    static {
        try {
            messageTypeOrdinals[MessageType.REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypeOrdinals[MessageType.RESPONSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            messageTypeOrdinals[MessageType.NOTIFICATION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
