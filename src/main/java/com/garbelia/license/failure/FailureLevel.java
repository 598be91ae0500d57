/*
 * Two severity levels for a license check failure.
 */
package com.garbelia.license.failure;

enum FailureLevel {

    LOW,
    HIGH
}
