/*
 * Pairs a name with an enabled flag; the constructor overwrites the default of true.
 */
package com.hg.sql;

public class NamedFlag
{
    public String name;
    public boolean enabled = true;

    public NamedFlag(String name, boolean enabled)
    {
        this.name = name;
        this.enabled = enabled;
    }
}
