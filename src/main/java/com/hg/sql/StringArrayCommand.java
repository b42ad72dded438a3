/*
 * Passes its command, filtered array and flag straight to UniqueCheck.
 */
package com.hg.sql;

public class StringArrayCommand extends UniqueCheck
{
    public StringArrayCommand(String cmd, String []filtered, boolean enable)
    {
        super(cmd, filtered, enable);
    }
}
