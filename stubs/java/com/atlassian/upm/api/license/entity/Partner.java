// Stand-in for UPM's licence Partner.
package com.atlassian.upm.api.license.entity;

public interface Partner {
    String getName();
}
