// Stand-in for UPM's licence Contact.
package com.atlassian.upm.api.license.entity;

public interface Contact {
    String getEmail();
}
