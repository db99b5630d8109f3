// Stand-in for the game's com.fs.starfarer.api.characters.FullName: a first and a last name.
package com.fs.starfarer.api.characters;

public class FullName {
    private String first, last;

    public FullName(String first, String last) {
        this.first = first == null ? "" : first;
        this.last = last == null ? "" : last;
    }

    public String getLast() { return last; }
    public String getFullName() { return (first + " " + last).trim(); }
}
