/*
 * The private constructor sets the event type, so create is the only way to get one; setId adds
 * the id to the values.
 */
package com.apptimize;

// The participation event: the id of the experiment entered.
public class ParticipationBuilder extends Operation<ParticipationBuilder, RuntimeFlags> {
    private ParticipationBuilder() {
        type = 3;
    }

    public static ParticipationBuilder create() {
        return new ParticipationBuilder();
    }

    public ParticipationBuilder setId(long id) {
        return put("id", id);
    }
}
