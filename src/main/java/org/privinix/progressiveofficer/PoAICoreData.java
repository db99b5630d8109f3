/*
 * Mutable record of an aiCoreId with purchase, spending and reset counters, all starting at zero.
 */
package org.privinix.progressiveofficer;

public class PoAICoreData {
    public String aiCoreId = "";
    public int levelsPurchased = 0;
    public double spentTotal = 0;
    public int missedScans = 0;
    public int levelPriceReset = 0;
    public int resetSpSpent = 0;
}
