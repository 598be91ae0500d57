package com.garbelia.license.content;

/**
 * A consumer kind: its label, its descriptive text and its amount.
 */
public class ConsumerType {

    private final String type;
    private final String infos;
    private final int amount;

    /**
     * The three values are set only here; nothing in the class changes them afterwards.
     */
    public ConsumerType(String _type, String _infos, int _amount) {
        this.type = _type;
        this.infos = _infos;
        this.amount = _amount;
    }
}
