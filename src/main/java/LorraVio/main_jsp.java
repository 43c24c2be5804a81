/*
 * Renders an HTML portal page that lists the other web applications deployed in the same parent
 * directory as this one. For each sibling directory, _jspService loads the first existing
 * LexWebApp or webapp properties file that matches the request locale. It keeps that file only if
 * it has a numeric portal.priority, and inserts it into a list ordered by ascending priority. It
 * then writes one pair of table rows per kept entry, showing the entry's link, icon, title and
 * description, built from the request's Host header and an http or https scheme. Labels and the
 * charset come from the "portal" resource bundle, whose NoApplications text is shown when no entry
 * qualifies.
 */
package LorraVio;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class main_jsp extends HttpJspBase
    implements JspSourceDependent {

  private static List _jspx_dependants;

  public Object getDependants() {
    return _jspx_dependants;
  }

  /**
   * Replaces the five HTML-special characters with entities and passes every other character
   * through, so "a&b" becomes "a&amp;b"; a null input returns null.
   */
  private static String escapeAttribute(String s) {
    if (s == null) return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      response.setContentType("text/html");
      // The arguments give no error page URL, require a session, and ask for an 8192-character
      // output buffer with autoflush enabled.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n\n\n");

	// Supplies the charset, title and NoApplications strings, picked for the client's preferred
	// locale.
	ResourceBundle exolabels = ResourceBundle.getBundle("portal", request.getLocale());

      out.write('\n');
      out.write('\n');

 // Declares the charset named by the bundle's charset key, the same value that the META tag below
 // repeats.
 response.setContentType("text/html; charset=" + exolabels.getString("charset")); 

      out.write("\n<html>\n<head>\n<META content=\"text/html; charset=");
      out.print(exolabels.getString("charset"));
      out.write("\">\n<TITLE>");
      out.print(exolabels.getString("title"));
      out.write("</TITLE>\n</head>\n\n<body bgcolor=\"#ffffff\">\n  <table width=\"90%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >\n    <tr>\n      <td width=\"1%\" valign=\"bottom\" rowspan=\"2\" ><img src=\"../images/logo.gif\" ></td>\n      <td width=\"99%\" valign=\"top\" colspan=\"3\"><img src=\"../images/top.gif\" ></td>\n    </tr>\n    <tr>\n      <td>\n        <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >\n          <tr>\n            <td width=\"1%\" ><img src=\"../images/menubegin.gif\" ></td>\n            <td width=\"98%\" background=\"../images/menubody.gif\" >&nbsp</td>\n            <td width=\"1%\" ><img src=\"../images/menufade.gif\" ></td>\n          </tr>\n        </table>\n      </td>\n    </tr>\n  </table>\n  \n  <table width=\"90%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">\n    <tr height=20></tr>\n");

	// Sibling web applications deployed next to this one
	File[] files = new File(application.getRealPath("/") + "/..").listFiles(new FileFilter() {
		// Keeps only directories, so plain files in the parent directory never become candidates.
		public boolean accept(File pathname) {
			return pathname.isDirectory();
		}
	});

	// These codes choose the locale-specific file names below; for example, a de_AT request first
	// looks for LexWebApp_de_AT.properties.
	String langCode = request.getLocale().getLanguage();
	String countryCode = request.getLocale().getCountry();
	LinkedList properties = new LinkedList();
	for (int i = 0; i < files.length; i++) {
		// Candidates run from most to least specific: the three LexWebApp names first, then the
		// three webapp names.
		String[] propFiles = {
			files[i].getPath() + "/WEB-INF/classes/LexWebApp_" + langCode + "_" + countryCode + ".properties",
			files[i].getPath() + "/WEB-INF/classes/LexWebApp_" + langCode + ".properties",
			files[i].getPath() + "/WEB-INF/classes/LexWebApp.properties",
			files[i].getPath() + "/WEB-INF/classes/webapp_" + langCode + "_" + countryCode + ".properties",
			files[i].getPath() + "/WEB-INF/classes/webapp_" + langCode + ".properties",
			files[i].getPath() + "/WEB-INF/classes/webapp.properties"
		};

		// The first existing file wins; entries are kept sorted by ascending portal.priority
		for (int j = 0; j < propFiles.length; j++) {
			File propFile = new File(propFiles[j]);
			if (propFile.exists()) {
				Properties p = new Properties();
				// The stream closes even if load fails; an IOException propagates to the outer
				// catch and aborts the whole page.
				try (FileInputStream in = new FileInputStream(propFile)) {
					p.load(in);
				}

				int priority;
				try {
					// Integer.parseInt throws NumberFormatException both for non-numeric text and
					// for a missing key (null), so either case drops the sibling.
					priority = Integer.parseInt(p.getProperty("portal.priority"));
				} catch (NumberFormatException e) {
					// Leaving the candidate loop here means no less specific file of this sibling
					// is tried.
					break; // no numeric portal.priority: this sibling is not listed
				}
				// Counts entries whose priority is less than or equal to the new one, so equal
				// priorities keep discovery order; inserting 3 into [1,3,3,5] gives index 3, just
				// before the 5.
				int index = 0;
				for (Iterator it_properties = properties.iterator(); it_properties.hasNext();) {
					Properties props = (Properties)it_properties.next();
					// Every stored entry passed the parse above, so this parse cannot fail.
					if (priority >= Integer.parseInt(props.getProperty("portal.priority"))) {
						index++;
					} else {
						break;
					}
				}
				properties.add(index, p);

				// Only one properties file per sibling is used, the first that exists.
				break;
			}
		}
	}

	String url = request.getRequestURL().toString();
	boolean https = false;
	if (url.indexOf("https") != -1) { https = true; }

	if (properties.size() > 0) {
		for (Iterator it_properties = properties.iterator(); it_properties.hasNext();) {
			Properties p = (Properties)it_properties.next();

			String host = escapeAttribute(request.getHeader("Host"));
			String portalContext = p.getProperty("portal.url");
			String logo = p.getProperty("portal.icon");
			String portalTitle = p.getProperty("portal.title");
			String portalDescription = p.getProperty("portal.description");

      out.write("\n        <tr height=20></tr>\n        <tr>\n\t\t");

			// Both branches write the same markup and differ only in the scheme prefix.
			if (https) {

      out.write("\n\t\t  <td rowspan=2 valign=\"top\"><a href=\"https://");
      out.print(host);
      out.write('/');
      out.print(portalContext);
      out.write("\"><img src=\"https://");
      out.print(host);
      out.write('/');
      out.print(logo);
      out.write("\" border=\"0\"></a></td>\n          <td><nobr><a href=\"https://");
      out.print(host);
      out.write('/');
      out.print(portalContext);
      out.write('"');
      out.write('>');
      out.print(portalTitle);
      out.write("</a></nobr></td>\n\t\t");

			} else {

      out.write("\n          <td rowspan=2 valign=\"top\"><a href=\"http://");
      out.print(host);
      out.write('/');
      out.print(portalContext);
      out.write("\"><img src=\"http://");
      out.print(host);
      out.write('/');
      out.print(logo);
      out.write("\" border=\"0\"></a></td>\n          <td><nobr><a href=\"http://");
      out.print(host);
      out.write('/');
      out.print(portalContext);
      out.write('"');
      out.write('>');
      out.print(portalTitle);
      out.write("</a></nobr></td>\n\t\t ");

			}

      // The icon cell spans two rows, so the description sits in a second row beneath the title.
      out.write("\n        </tr>\n        <tr>\n          <td>");
      out.print(portalDescription);
      out.write("</td>\n        </tr>\n");

		}
	} else {

      // Reached when no sibling supplied a properties file with a numeric priority.
      out.write("\n      <tr height=20></tr>\n      <tr>\n        <td>");
      out.print(exolabels.getString("NoApplications"));
      out.write("</td>\n      </tr>\n");

	}

      out.write("\n  </table>\n</body>\n</html>\n");
    } catch (Throwable t) {
      // SkipPageException ends the page without any error handling; any other error first discards
      // the buffered output so the error page starts clean.
      if (!(t instanceof SkipPageException)){
        out = _jspx_out;
        if (out != null && out.getBufferSize() != 0)
          out.clearBuffer();
        if (pageContext != null) pageContext.handlePageException(t);
      }
    } finally {
      // Returns the page context to the factory whether or not rendering succeeded.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
