// Stand-in for the maker's data-provider library (not available): validator contract.
package com.pelvanix.dataproviders.uani.validators;

import javax.validation.ValidationException;

public interface IValidator {
    <E> void validate(E element) throws ValidationException;
}
