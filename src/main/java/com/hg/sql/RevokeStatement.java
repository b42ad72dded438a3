/*
 * Parses and runs REVOKE in two forms: revoking roles from users, and revoking privileges from
 * roles or from users. prepare splits the text at the first " FROM " into comma lists and records
 * which form it saw. execute relies on those lists. It calls Privileges.checkUser or checkRole for
 * each named user or role that exists, then makes one bulk database call.
 */
package com.hg.sql;

import com.hg.util.Base64Codec;
import com.hg.util.HgException;

/**
 * 收回权限语句类
 */

public class RevokeStatement extends Statement2
{
    private static final int ROLE_FORM = 0;
    private static final int USER_FORM = 1;
    private int form;
    private String privileges[];
    private String users[];
    private String roles[];

    public RevokeStatement(ParseContext scope, String sql)
    {
        super(scope, sql);
    }

    public void prepare() throws HgException
    {
        // Drops the first six characters (the REVOKE keyword) and the surrounding blanks, so s
        // begins with ROLE or with the privilege list.
        String s = sql.substring(6).trim();
        String sql2;
        int p;

        // Role form, e.g. "ROLE R1,R2 FROM U1": substring(4) keeps a leading blank, giving roles
        // [" R1","R2"]; p + 5 likewise keeps the blank before the users, giving [" U1"]. trimAll
        // below removes both blanks.
        if (s.length() > 4 && s.startsWith("ROLE "))// 从用户收回角色
        {
            sql2 = s.substring(4);
            p = sql2.indexOf(" FROM ");
            if (p < 0)
            {
                throw new HgException("缺少FROM表达式");
            }
            roles = sql2.substring(0, p).split(",");
            users = sql2.substring(p + 5).split(",");
            form = ROLE_FORM;
        }
        else
        {
            p = s.indexOf(" FROM ");
            if (p < 0)
            {
                throw new HgException("缺少FROM表达式");
            }
            privileges = s.substring(0, p).split(",");
            s = s.substring(p + 5).trim();
            // After FROM, a ROLE prefix targets roles, and an optional USER prefix (or no prefix)
            // targets users. Both cases set USER_FORM; execute tells them apart only by whether
            // roles is non-null.
            if (s.startsWith("ROLE "))
            {
                roles = s.substring(5).split(",");
            }
            else
            {
                if (s.startsWith("USER "))
                {
                    sql2 = s.substring(5);
                }
                else
                {
                    sql2 = s;
                }
                users = sql2.split(",");
            }
            form = USER_FORM;
        }
        Base64Codec.trimAll(privileges);
        Base64Codec.trimAll(users);
        Base64Codec.trimAll(roles);
        prepared = true;
    }

    public void execute(Session session) throws HgException
    {
        super.execute(session);

        // Names that match no user skip the check and are still passed to the bulk revoke.
        if (form == ROLE_FORM)
        {
            for (int i = 0; i < users.length; i++)
            {
                TableInfo user = session.database.findUser(users[i]);
                if (user != null)
                {
                    Privileges.checkUser(session, "REVOKE_USER", user);
                }
            }
            session.database.revokeRoles(users, roles);
        }
        else
        {
            if (roles != null)
            {
                for (int i = 0; i < roles.length; i++)
                {
                    DbRole role = session.database.findRole(roles[i]);
                    if (role != null)
                    {
                        Privileges.checkRole(session, "REVOKE_ROLE", role);
                    }
                }
                session.database.revokePrivileges(roles, privileges);
            }
            else
            {
                for (int i = 0; i < users.length; i++)
                {
                    TableInfo user = session.database.findUser(users[i]);
                    if (user != null)
                    {
                        Privileges.checkUser(session, "REVOKE_USER", user);
                    }
                }
                session.database.revokeUserPrivileges(users, privileges);
            }
        }
    }
}
