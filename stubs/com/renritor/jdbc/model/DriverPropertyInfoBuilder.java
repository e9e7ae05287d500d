/*
 * Stand-in for the maker's library of the same package, which no registry serves:
 * written from what this project calls, and nothing more.
 */
package com.renritor.jdbc.model;

import java.sql.DriverPropertyInfo;

/**
 * Builds a DriverPropertyInfo step by step.
 */
public class DriverPropertyInfoBuilder {
    private String name;
    private String value;
    private String description;
    private String[] choices;
    private boolean required;

    /**
     * Starts from a copy of an existing info.
     */
    public static DriverPropertyInfoBuilder from(DriverPropertyInfo info) {
        return new DriverPropertyInfoBuilder()
            .withName(info.name)
            .withValue(info.value)
            .withDescription(info.description)
            .withChoices(info.choices)
            .isRequired(info.required);
    }

    public static DriverPropertyInfoBuilder from(String name, String value) {
        return new DriverPropertyInfoBuilder().withName(name).withValue(value);
    }

    public DriverPropertyInfoBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public DriverPropertyInfoBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public DriverPropertyInfoBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public DriverPropertyInfoBuilder withChoices(String[] choices) {
        this.choices = choices;
        return this;
    }

    public DriverPropertyInfoBuilder isRequired(boolean required) {
        this.required = required;
        return this;
    }

    public DriverPropertyInfo build() {
        DriverPropertyInfo info = new DriverPropertyInfo(name, value);
        info.description = description;
        info.choices = choices;
        info.required = required;
        return info;
    }
}
