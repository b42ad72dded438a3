/*
 * Renames a parameter, set, query or attribute reference inside the {% %} tags of template code.
 * rewriteTemplate walks the text tag by tag, keeping text outside tags as is, and passes each tag
 * body to rewriteScoped, which swaps the name in the call and path forms the scope covers.
 */
package com.hg.doc;

import com.hg.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateRewriter
{
	public static final int SCOPE_PARAM = 0;
	public static final int SCOPE_SET = 1;
	public static final int SCOPE_QUERY = 2;
	public static final int SCOPE_ATTR = 3;
	public static final int SCOPE_ALL = 4;

	public static String rewriteTemplate(String code, String oldName, String newName, int scope)
	{
		StringBuffer sb = new StringBuffer();
		int pos = code.indexOf("{%");

		if (pos >= 0)
		{
			while (pos >= 0)
			{
				// Each pass appends the text before the next "{%", then drops it and the marker;
				// e.g. "a{% v('x') %}b" renaming x to y in SCOPE_ATTR gives "a{%v('y')%}b", since
				// the body is trimmed.
				if (pos > 0)
				{
					sb.append(code.substring(0, pos));
				}

				code = code.substring(pos + 2);

				int end = code.indexOf("%}");

				if (end > 0)
				{
					String value = code.substring(0, end).trim();

					// A blank tag, like "{%%}" handled below, is left out of the output.
					if (value.length() > 0)
					{
						// A leading "!" stays outside the rewrite so the name patterns see the
						// body after it.
						if (value.charAt(0) != '!')
						{
							sb.append("{%");
							sb.append(rewriteScoped(value, oldName, newName, scope));
							sb.append("%}");
						}
						else
						{
							sb.append("{%!");
							sb.append(rewriteScoped(value.substring(1), oldName, newName, scope));
							sb.append("%}");
						}
					}

					code = code.substring(end + 2);
				}
				else if (end == 0)
				{
					code = code.substring(2);
				}

				// When no "%}" follows, only the opening marker is dropped; the rest is kept by
				// the next pass or the final append.
				pos = code.indexOf("{%");
			}
		}

		sb.append(code);

		return sb.toString();
	}

	/**
	 * PARAM, QUERY and ATTR are exclusive. ALL covers ATTR and SET only, not PARAM or QUERY. The
	 * patterns end in a quote or dot, and $p.x at any character that cannot go on a name, so x
	 * matches a whole name, not xy.
	 */
	public static String rewriteScoped(String code, String oldName, String newName, int scope)
	{
		if (scope == SCOPE_ATTR || scope == SCOPE_ALL)
		{
			code = StringUtil.replaceEach(code, new String[]
			{
					"doc_att('" + oldName + "'", "a('" + oldName + "'", "doc_val('" + oldName + "'", "v('" + oldName + "'", "$" + oldName + ".", "$a." + oldName + "."
			}, new String[]
			{
					"doc_att('" + newName + "'", "a('" + newName + "'", "doc_val('" + newName + "'", "v('" + newName + "'", "$" + newName + ".", "$a." + newName + "."
			});
		}
		else if (scope == SCOPE_PARAM)
		{
			code = StringUtil.replaceEach(code, new String[]
			{
					"p('" + oldName + "'", "doc_param('" + oldName + "'"
			}, new String[]
			{
					"p('" + newName + "'", "doc_param('" + newName + "'"
			});
			// Pattern.quote makes regex characters in oldName literal, and
			// Matcher.quoteReplacement keeps a $ or backslash in newName from being read as a
			// group reference.
			code = code.replaceAll("\\$p\\." + Pattern.quote(oldName) + "(?![\\p{L}\\p{Nd}_$])",
					Matcher.quoteReplacement("$p." + newName));
		}
		else if (scope == SCOPE_QUERY)
		{
			code = StringUtil.replaceEach(code, new String[]
			{
					"doc_qry('" + oldName + "'", "q('" + oldName + "'"
			}, new String[]
			{
					"doc_qry('" + newName + "'", "q('" + newName + "'"
			});
		}

		// A separate if rather than else-if, so SCOPE_ALL gets the set forms after the attribute
		// forms.
		if (scope == SCOPE_SET || scope == SCOPE_ALL)
		{
			code = StringUtil.replaceEach(code, new String[]
			{
					"doc_set('" + oldName + "'", "s('" + oldName + "'", "$s." + oldName + "."
			}, new String[]
			{
					"doc_set('" + newName + "'", "s('" + newName + "'", "$s." + newName + "."
			});
		}

		return code;
	}
}
