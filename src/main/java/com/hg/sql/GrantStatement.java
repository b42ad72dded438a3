/*
 * Parses and runs a GRANT statement in one of three shapes: roles to users, privileges to roles,
 * or privileges to users, with privileges optionally limited by an ON condition. prepare fills the
 * privileges, users and roles arrays and sets form, and execute reads them, so prepare must come
 * first. execute checks the grantor's rights on each named user or role that exists, then hands
 * the lists to the database.
 */
package com.hg.sql;

import com.hg.util.Base64Codec;
import com.hg.util.HgException;

/**
 * 授权语句类
 * GRANT ROLE r1,r2 TO u1,u2 ; GRANT p1,p2 TO ROLE r1 [ON 条件] ; GRANT p1,p2 TO [USER] u1 [ON 条件]
 */

public class GrantStatement extends Statement2
{
    /**
     * form is ROLE_FORM only for GRANT ROLE; privileges granted to roles still use USER_FORM, and
     * a non-null roles array then marks the role target.
     */
    private static final int ROLE_FORM = 0;
    private static final int USER_FORM = 1;
    private int form;
    private String privileges[];
    private String users[];
    private String roles[];
    private String condition = "1=1"; // 权限条件, 没有ON时对所有行有效

    public GrantStatement(ParseContext scope, String sql)
    {
        super(scope, sql);
    }

    public void prepare() throws HgException
    {
        // substring(5) skips the GRANT keyword.
        String s = sql.trim().substring(5).trim();
        String sql2;
        int p;

        if (s.length() > 4 && s.startsWith("ROLE "))// 授予用户角色
        {
            // Example: "ROLE r1, r2 TO u1" leaves " r1, r2 TO u1", whose kept leading space lets "
            // TO " match at p 7; roles become " r1" and " r2", and users start at the space before
            // u1.
            sql2 = s.substring(4);
            p = sql2.indexOf(" TO ");
            if (p < 0)
            {
                throw new HgException("缺少TO表达式");
            }
            roles = sql2.substring(0, p).split(",");
            users = sql2.substring(p + 3).split(",");
            form = ROLE_FORM;
        }
        else
        {
            p = s.indexOf(" TO ");
            if (p < 0)
            {
                throw new HgException("缺少TO表达式");
            }
            privileges = s.substring(0, p).split(",");
            s = s.substring(p + 3).trim();
            p = ExprUtil.indexOf(s, " ON ");
            if (p > 0)
            {
                condition = s.substring(p + 4).trim();
                s = s.substring(0, p).trim();
            }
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
        // Splitting on commas and around TO leaves spaces in the parts, so every list is trimmed
        // before use.
        Base64Codec.trimAll(privileges);
        Base64Codec.trimAll(users);
        Base64Codec.trimAll(roles);
        prepared = true;
    }

    public void execute(Session session) throws HgException
    {
        super.execute(session);

        // Users are checked for role grants and for privileges granted to users; roles are checked
        // only when privileges go to roles. Names with no matching user or role are skipped
        // without a check.
        if (form == ROLE_FORM || roles == null)
        {
            for (int i = 0; i < users.length; i++)
            {
                TableInfo user = session.database.findUser(users[i]);
                if (user != null)
                {
                    Privileges.checkUser(session, "GRANT_USER", user);
                }
            }
        }
        else
        {
            for (int i = 0; i < roles.length; i++)
            {
                DbRole role = session.database.findRole(roles[i]);
                if (role != null)
                {
                    Privileges.checkRole(session, "GRANT_ROLE", role);
                }
            }
        }
        if (form == ROLE_FORM)
        {
            session.database.grantRoles(users, roles);
        }
        else
        {
            // Each privilege is granted separately, with the same condition, to the whole role or
            // user list.
            for (int i = 0; i < privileges.length; i++)
            {
                if (roles != null)
                    session.database.grantRolePrivilege(roles, privileges[i], condition, false);
                else
                    session.database.grantUserPrivilege(users, privileges[i], condition, false);
            }
        }
    }
}
