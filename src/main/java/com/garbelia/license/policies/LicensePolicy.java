/*
 * Holds the delay, frequency and duration of one license policy as given to the constructor, with
 * no setters.
 */
package com.garbelia.license.policies;

public class LicensePolicy implements ILicensePolicy {

    private long delay;

    private long frequency;

    private long duration;

    /**
     * Creates a license policy.
     * 
     * @param _delay
     * @param _frequency
     * @param _duration
     */
    public LicensePolicy(long _delay, long _frequency, long _duration) {
        // Stored unchecked; zero or negative values are kept as given.
        delay = _delay;
        frequency = _frequency;
        duration = _duration;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Delegates to Object, giving the class name and hash code.
        return super.toString();
    }

}
