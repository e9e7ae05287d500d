/*
 * Describes one driver setting: its name, help text, whether it is required, allowed choices,
 * current or default value, an overridable flag and the parser from text to T.
 * FFPropertyInfoBuilder assembles instances, and from seeds a builder with an existing instance so
 * a single component can be replaced. toDriverPropertyInfo turns an instance into the string-only
 * JDBC form.
 */
package com.renritor.jdbc.files.api;

import com.renritor.jdbc.model.DriverPropertyInfoBuilder;

import java.sql.DriverPropertyInfo;
import java.util.Arrays;
import java.util.function.Function;

public record FFPropertyInfo<T>(
    String name,
    String description,
    boolean required,
    T[] choices,
    T value,
    boolean overridable,
    Function<String, T> parser
) {
    public static <T> FFPropertyInfoBuilder<T> builder() {
        return new FFPropertyInfoBuilder<>();
    }

    public static <T> FFPropertyInfoBuilder<T> from(FFPropertyInfo<T> propertyInfo) {
        return new FFPropertyInfoBuilder<T>()
            .withName(propertyInfo.name)
            .withDescription(propertyInfo.description)
            .isRequired(propertyInfo.required)
            .withChoices(propertyInfo.choices)
            .withValue(propertyInfo.value)
            .isOverridable(propertyInfo.overridable)
            .withParser(propertyInfo.parser);
    }

    public DriverPropertyInfo toDriverPropertyInfo() {
        // The explicit null check keeps an unset value null, since String.valueOf on a null
        // reference would give the text "null".
        var strValue = value == null ? null : String.valueOf(value);
        String[] strChoices;
        if (choices == null) {
            strChoices = null;
        } else {
            // Each choice becomes its string form, so Boolean choices become "true" and "false".
            strChoices = Arrays.stream(choices).map(String::valueOf).toArray(String[]::new);
        }
        return DriverPropertyInfoBuilder.from(name, strValue)
            .withDescription(description)
            .isRequired(required)
            .withChoices(strChoices)
            .build();
    }

    /**
     * build does no checks. Fields never set stay null or false, apart from overridable, which
     * starts true.
     */
    public static class FFPropertyInfoBuilder<T> {
        private String name;
        private String description;
        private boolean required;
        private T[] choices;
        private T value;
        private boolean overridable = true;
        private Function<String, T> parser;

        public FFPropertyInfoBuilder<T> withName(String name) {
            this.name = name;
            return this;
        }

        public FFPropertyInfoBuilder<T> withDescription(String description) {
            this.description = description;
            return this;
        }

        public FFPropertyInfoBuilder<T> isRequired(boolean required) {
            this.required = required;
            return this;
        }

        /**
         * Keeps the varargs array as given. Called with no arguments, it holds an empty array, not
         * null.
         */
        public FFPropertyInfoBuilder<T> withChoices(T... choices) {
            this.choices = choices;
            return this;
        }

        public FFPropertyInfoBuilder<T> withValue(T value) {
            this.value = value;
            return this;
        }

        public FFPropertyInfoBuilder<T> isOverridable(boolean overridable) {
            this.overridable = overridable;
            return this;
        }

        public FFPropertyInfoBuilder<T> withParser(Function<String, T> parser) {
            this.parser = parser;
            return this;
        }

        public FFPropertyInfo<T> build() {
            return new FFPropertyInfo<>(name, description, required, choices, value, overridable, parser);
        }
    }
}
