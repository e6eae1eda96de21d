/*
 * Validates any annotated object against the default Bean Validation provider and turns violations
 * into one IllegalArgumentException.
 */
package com.valnetra.server.validaton;

import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

public class ValidationUtils {

    /**
     * Built once when the class loads and shared by every call.
     */
    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /** Bean validation of the object; any violation gives IllegalArgumentException listing them all. */
    public static void validate(Object object) {
        // The violations come as a Set, so sorting gives a fixed message order, e.g. "host must be
        // ..., port must be ...". A null object makes validate itself throw
        // IllegalArgumentException.
        String violations = validator.validate(object).stream()
                .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                .sorted()
                .collect(Collectors.joining(", "));
        if (!violations.isEmpty()) {
            throw new IllegalArgumentException(violations);
        }
    }
}
