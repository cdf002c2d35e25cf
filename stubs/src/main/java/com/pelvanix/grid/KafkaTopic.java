// Stand-in for the maker's grid library (not available): the Kafka topics the service publishes to.
package com.pelvanix.grid;

public enum KafkaTopic {
    TOPIC3("topic3");

    private final String name;

    KafkaTopic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
