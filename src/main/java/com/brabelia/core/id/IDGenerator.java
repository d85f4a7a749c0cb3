package com.brabelia.core.id;

import java.util.UUID;

/**
 * Makes the ID objects of the product's items.
 */
public class IDGenerator {

    private static final IDGenerator INSTANCE = new IDGenerator();

    public static IDGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * @return the ID that the string names
     */
    public Object stringToObject(String id) {
        // Throws IllegalArgumentException where the string is not in UUID form.
        return UUID.fromString(id);
    }
}
