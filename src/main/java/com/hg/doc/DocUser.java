/*
 * Keeps a table of users read from an XML file and answers login checks and per-function URL
 * permission checks against it. loadUsers parses the stream from HgConfig.getConfIn("doc.user",
 * "docUser.xml") into the static users map. checkLogin and checkAccess both look names up in that
 * map, and checkAccess passes the URL on to that user's allowsUrl. users has no initial value
 * here, so loadUsers must run before either check.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.HgConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DocUser {
    public String userName;
    public String password;
    /**
     * Maps a function name to the list of URL patterns, held as Strings, that the user may reach
     * under it; loadUsers fills it.
     */
    public Map funcUrls;
    /**
     * Keyed by userName; a later user element with the same name replaces the earlier one.
     */
    public static Map users;
    private static boolean usersLoaded = false;

    public DocUser(final String name, final String passwd) {
        this.userName = name;
        this.password = passwd;
        this.funcUrls = new HashMap();
    }

    /**
     * Grants access on the first stored pattern that Base64Codec.matchesPattern accepts for url.
     * An unknown func or an empty list gives false.
     */
    public boolean allowsUrl(final String func, final String url) {
        boolean module = false;
        if (this.funcUrls.containsKey(func)) {
            final ArrayList urls = (ArrayList)this.funcUrls.get(func);
            for (int i = 0; i < urls.size(); ++i) {
                if (Base64Codec.matchesPattern(url, (String)urls.get(i))) {
                    module = true;
                    break;
                }
            }
        }
        return module;
    }

    /**
     * Both the map key and the stored userName must equal name, and the passwords are compared
     * exactly with equals.
     */
    public static boolean checkLogin(final String name, final String password) {
        boolean module = false;
        if (DocUser.users.containsKey(name)) {
            final DocUser user = (DocUser)DocUser.users.get(name);
            if (user.userName.equals(name) && user.password.equals(password)) {
                module = true;
            }
        }
        return module;
    }

    public static boolean checkAccess(final String name, final String func, final String url) {
        boolean module = false;
        if (DocUser.users.containsKey(name)) {
            final DocUser docUser = (DocUser)DocUser.users.get(name);
            module = docUser.allowsUrl(func, url);
        }
        return module;
    }

    public static void loadUsers() {
        if (!DocUser.usersLoaded) {
            try {
                // The map is replaced before parsing; if an exception is caught, users keeps only
                // the entries added before the failure.
                DocUser.users = new HashMap();
                final SAXReader sr = new SAXReader();
                sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                final org.dom4j.Document doc = sr.read(HgConfig.getConfIn("doc.user", "docUser.xml"));
                final Element root = doc.getRootElement();
                final List list = root.selectNodes("user");
                for (int i = 0; i < list.size(); ++i) {
                    final Element user = (Element)list.get(i);
                    // A missing name or password attribute becomes the empty string, so users
                    // without a name share the empty-string key.
                    final DocUser docUser = new DocUser(user.attributeValue("name", ""), user.attributeValue("password", ""));
                    DocUser.users.put(docUser.userName, docUser);
                    final List funcLst = user.selectNodes("func");
                    for (int j = 0; j < funcLst.size(); ++j) {
                        final Element func = (Element)funcLst.get(j);
                        final List urlLst = func.selectNodes("url");
                        // replace each url element by its text
                        for (int k = 0; k < urlLst.size(); ++k) {
                            final Element url = (Element)urlLst.get(k);
                            urlLst.set(k, url.getText());
                        }
                        // The list now holds Strings, which allowsUrl casts to. A func without a
                        // name is stored under the empty string, and a repeated func name keeps
                        // only the last list.
                        docUser.funcUrls.put(func.attributeValue("name", ""), urlLst);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }
}
