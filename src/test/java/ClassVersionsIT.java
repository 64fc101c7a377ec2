/*
 * Integration tests that check the lines ClassVersions prints from main, and what getVersions and
 * getVersion return, against the revision, time, version and URL that the build passes in as
 * system properties. runMain captures standard output while main runs, restores it, and returns
 * the printed lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Runs against the packaged jar: the build passes the values it stamped into the manifest. */
public class ClassVersionsIT
{
  /**
   * An unset property leaves its value null, so the expected strings contain "null" and the
   * assertions fail.
   */
  private static final String REVISION = System.getProperty("expected.revision");
  private static final String TIME = System.getProperty("expected.time");
  private static final String VERSION = System.getProperty("expected.version");
  private static final String URL = System.getProperty("expected.url");

  private static String[] runMain(String arg) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream original = System.out;
    // The same charset is used to encode here and to decode on return, so non-ASCII text is
    // compared correctly.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      ClassVersions.main(new String[] { arg });
    }
    finally
    {
      // Restoring in finally keeps later output going to the real console even if main throws.
      System.setOut(original);
    }
    // \R matches any line break, so the split works with the platform's line separator.
    return out.toString("UTF-8").split("\\R");
  }

  @Test
  public void mainReportsClassRevisionOrNotFound() throws Exception
  {
    assertArrayEquals(new String[] { "Subversion " + URL,
        "ClassVersions version = ClassVersions " + REVISION + " " + TIME }, runMain("ClassVersions"));
    // Index 1 skips the Subversion URL header line.
    assertEquals("Nope version = <Nope not found>", runMain("Nope")[1]);
    assertEquals("Versions version = <Versions not found>", runMain("Versions")[1]);
  }

  @Test
  public void mainReportsJarVersion() throws Exception
  {
    assertArrayEquals(new String[] { "Subversion " + URL,
        "JarVersion version = JarVersion = " + VERSION + " " + TIME }, runMain("JarVersion"));
  }

  @Test
  public void getVersionsListsHeadersThenEntries() throws Exception
  {
    List<String> lines = Arrays.asList(ClassVersions.getVersions());
    assertEquals("JarVersion. = " + VERSION + " " + TIME, lines.get(0));
    assertEquals("ClassVersions. Release " + REVISION + " " + TIME, lines.get(1));
    // contains is used because these entries have no fixed position after the two header lines.
    assertTrue(lines.contains("ClassVersions.class " + REVISION + " " + TIME));
    assertTrue(lines.contains("META-INF/MANIFEST.MF " + REVISION + " " + TIME));
  }

  @Test
  public void getVersionAnswersForFoundAndMissingClasses()
  {
    assertEquals("ClassVersions " + REVISION + " " + TIME, ClassVersions.getVersion("ClassVersions"));
    assertEquals("<Nope not found>", ClassVersions.getVersion("Nope"));
  }
}
