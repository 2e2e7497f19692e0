/*
 * Checks the login email rule through EmailValidator.isValidEmail on four addresses: one accepted
 * with dots and a plus tag before the at sign, and three rejected for a one-letter local part, a
 * five-letter final label and a missing at sign.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrarix.foboultra.ble.EmailValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailValidatorTest {

    @Test
    public void loginEmailRule() {
        assertTrue(EmailValidator.isValidEmail("driver.one+fleet@mail.example.com"));
        assertFalse(EmailValidator.isValidEmail("a@example.com"));       // one character before @
        assertFalse(EmailValidator.isValidEmail("driver@example.museum")); // final label over 4
        assertFalse(EmailValidator.isValidEmail("driver.example.com"));
    }
}
