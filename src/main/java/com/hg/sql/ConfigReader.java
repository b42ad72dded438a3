/*
 * Exposes a Table through getConfig; readConf builds and returns a new empty ArrayList on every
 * call.
 */
package com.hg.sql;

import com.hg.util.HgException;

import java.util.ArrayList;

public class ConfigReader
{
    public Table config;

    public Table getConfig()
    {
        return config;
    }

    public ArrayList readConf() throws HgException
    {
        ArrayList cmds = new ArrayList();

        return cmds;
    }
}
