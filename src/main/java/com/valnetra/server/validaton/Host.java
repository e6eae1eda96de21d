/*
 * A Bean Validation constraint for strings: the nested Validator accepts a literal IP address or a
 * syntactically valid domain name. As a member of an annotation type, Validator is implicitly
 * public and static, so the validation provider can create it without an enclosing instance.
 */
package com.valnetra.server.validaton;

import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/** A host name or an IPv4/IPv6 address; null is left to @NotNull/@NotEmpty. */
@Documented
@Constraint(validatedBy = Host.Validator.class)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Host {
    String message() default "must be a host name or an IP address";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<Host, String> {
        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            return value == null || InetAddresses.isInetAddress(value) || InternetDomainName.isValid(value);
        }
    }
}
