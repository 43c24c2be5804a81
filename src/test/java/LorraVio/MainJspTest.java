/*
 * Runs the project's webapp as the root context of an embedded Tomcat, with two local connectors
 * on free ports, one reporting its requests as https. Before each test, every folder beside ROOT
 * is cleared, and the test lays sibling folders whose properties files sit under WEB-INF/classes.
 * It then fetches main.jsp over a raw socket with a chosen Host and Accept-Language and checks the
 * reply, headers included. The server and its folders are shared by all tests in the class.
 */
package LorraVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Embedded;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Serves main.jsp in an embedded Tomcat 6 whose webapps folder holds the siblings each test lays. */
public class MainJspTest {

  @ClassRule public static TemporaryFolder base = new TemporaryFolder();
  private static Embedded tomcat;
  private static File webapps;
  private static int httpPort, httpsPort;

  @BeforeClass
  public static void start() throws Exception {
    webapps = base.newFolder("webapps");
    Path source = Paths.get("src/main/webapp");
    try (Stream<Path> paths = Files.walk(source)) {
      // Files.walk visits the source folder first and each parent before its children. Copying a
      // directory creates an empty one, so every target folder exists before files are copied into
      // it.
      for (Path p : (Iterable<Path>) paths::iterator) {
        Files.copy(p, webapps.toPath().resolve("ROOT").resolve(source.relativize(p).toString()));
      }
    }
    tomcat = new Embedded();
    tomcat.setCatalinaHome(base.getRoot().getPath());
    Engine engine = tomcat.createEngine();
    engine.setDefaultHost("localhost");
    engine.addChild(tomcat.createHost("localhost", webapps.getPath()));
    // The empty context path maps this folder to the root, so the page is served at /main.jsp.
    Context root = tomcat.createContext("", new File(webapps, "ROOT").getPath());
    // As Tomcat's default conf/web.xml does: Jasper's servlet installs the JspFactory
    Wrapper jsp = root.createWrapper();
    jsp.setName("jsp");
    jsp.setServletClass("org.apache.jasper.servlet.JspServlet");
    jsp.setLoadOnStartup(3);
    root.addChild(jsp);
    engine.findChild("localhost").addChild(root);
    tomcat.addEngine(engine);
    httpPort = freePort();
    httpsPort = freePort();
    tomcat.addConnector(tomcat.createConnector("127.0.0.1", httpPort, "http"));
    // As behind a TLS proxy: requests on this connector have an https URL
    Connector https = tomcat.createConnector("127.0.0.1", httpsPort, "http");
    https.setScheme("https");
    https.setSecure(true);
    tomcat.addConnector(https);
    tomcat.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
  }

  @Before
  public void removeSiblings() throws Exception {
    for (File f : webapps.listFiles()) {
      if (!f.getName().equals("ROOT")) {
        try (Stream<Path> paths = Files.walk(f.toPath())) {
          // Reverse order deletes children before their parents, so each directory is already
          // empty when it is removed. ROOT is skipped because it holds the page under test.
          paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
      }
    }
  }

  @Test
  public void listsDeclaringSiblingsByPriorityWithTheLocaleFile() throws Exception {
    declare("a", "LexWebApp.properties", 3, "Adefault");
    declare("a", "LexWebApp_fr.properties", 3, "Afr");
    declare("a", "webapp.properties", 3, "Awebapp");
    declare("b", "webapp.properties", 2, "Bwebapp");
    declare("c", "LexWebApp.properties", 1, "Clex");
    new File(webapps, "d/WEB-INF/classes").mkdirs();
    new File(webapps, "e.txt").createNewFile();
    new File(webapps, "f/WEB-INF/classes").mkdirs();
    Files.write(Paths.get(webapps.getPath(), "f/WEB-INF/classes/webapp.properties"), "portal.title=F\n".getBytes());

    String page = get(httpPort, "x\"y", "fr");

    // Splitting on "<nobr>" yields one more part than there are matches, so exactly three entries
    // appear: a, b and c. The folder without properties, the plain file and f are not listed.
    assertEquals(3, page.split("<nobr>").length - 1);
    int c = page.indexOf(">Clex<"), b = page.indexOf(">Bwebapp<"), a = page.indexOf(">Afr<");
    // Entries run by ascending priority value, so c (1) comes before b (2), which comes before a
    // (3).
    assertTrue(page, c > 0 && c < b && b < a);
    assertFalse(page, page.contains("Adefault") || page.contains("Awebapp"));
    // The Host value x"y appears with its quote escaped as &quot;. The link and icon join scheme,
    // host and the declared url or icon.
    assertTrue(page, page.contains("<a href=\"http://x&quot;y/Afr\"><img src=\"http://x&quot;y/Afr.gif\""));
    assertTrue(page, page.contains("<td>About Afr</td>") && page.contains("<td>About Bwebapp</td>"));
  }

  @Test
  public void showsNoApplicationsWhenNoSiblingDeclaresItself() throws Exception {
    new File(webapps, "d/WEB-INF/classes").mkdirs();

    String page = get(httpPort, "localhost", "en");

    // get returns the whole response, so the Content-Type header line can be checked in the text.
    assertTrue(page, page.contains("Content-Type: text/html;charset=UTF-8"));
    assertTrue(page, page.contains("<TITLE>Web applications</TITLE>"));
    assertTrue(page, page.contains("<td>No web applications are available.</td>"));
  }

  @Test
  public void linksOverHttpsWhenReachedOnAnHttpsUrl() throws Exception {
    declare("c", "webapp.properties", 1, "Clex");

    String page = get(httpsPort, "portal", "en");

    assertTrue(page, page.contains("<a href=\"https://portal/Clex\"><img src=\"https://portal/Clex.gif\""));
    // Over the https connector, not even the icon URL uses the http scheme.
    assertFalse(page, page.contains("http://"));
  }

  private static void declare(String dir, String file, int priority, String title) throws Exception {
    File classes = new File(webapps, dir + "/WEB-INF/classes");
    classes.mkdirs();
    // Each call writes all five portal keys; url and icon are both derived from the title.
    String props = "portal.priority=" + priority + "\nportal.url=" + title + "\nportal.icon=" + title
        + ".gif\nportal.title=" + title + "\nportal.description=About " + title + "\n";
    Files.write(new File(classes, file).toPath(), props.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static String get(int port, String host, String language) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      OutputStream out = socket.getOutputStream();
      // HTTP/1.0 without keep-alive makes the server close the connection after the reply, which
      // ends the read loop below.
      out.write(("GET /main.jsp HTTP/1.0\r\nHost: " + host + "\r\nAccept-Language: " + language + "\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0;) page.write(buffer, 0, n);
      // The bytes are decoded as UTF-8 to match the page's declared charset.
      return new String(page.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static int freePort() throws Exception {
    // Port 0 makes the system pick a free port. The socket is closed on return, so Tomcat can bind
    // that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}
