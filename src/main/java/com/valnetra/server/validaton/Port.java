/*
 * A Bean Validation constraint on Integer values whose nested Validator checks the inclusive range
 * 1 to 65535.
 */
package com.valnetra.server.validaton;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/** A TCP port, 1..65535; null is left to @NotNull. */
@Documented
@Constraint(validatedBy = Port.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Port {
    String message() default "must be between 1 and 65535";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<Port, Integer> {
        @Override
        public boolean isValid(Integer value, ConstraintValidatorContext context) {
            // For example 0 and 65536 fail while 1 and 65535 pass; the value is unboxed only after
            // the null check.
            return value == null || (value >= 1 && value <= 65535);
        }
    }
}
