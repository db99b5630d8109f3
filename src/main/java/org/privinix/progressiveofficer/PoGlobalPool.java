/*
 * Stored holder for the shared point pool and a subsidy flag. After loading, readResolve folds an
 * older Boolean field into the newer, inverted one.
 */
package org.privinix.progressiveofficer;

// global point pool shared across officers.
public class PoGlobalPool {
    public double points = 0.0;
    public int version = 1;
    // false means the human subsidy is on (the default).
    public boolean humanSubsidyDisabled = false;

    private Boolean humanSubsidy;

    // migrates the old humanSubsidy field into humanSubsidyDisabled on load
    private Object readResolve() {
        if (humanSubsidy != null) {
            // Only an explicit old false turns the subsidy off. An old true leaves
            // humanSubsidyDisabled as it was loaded.
            if (!humanSubsidyDisabled && !humanSubsidy) humanSubsidyDisabled = true;
            humanSubsidy = null;
        }
        return this;
    }

    public boolean isHumanSubsidy() { return !humanSubsidyDisabled; }
    public void setHumanSubsidy(boolean on) { humanSubsidyDisabled = !on; }
}
