/*
 * Reports version details taken from the manifest of the jar that holds this class, along with the
 * names of the entries in that jar. getJarFile finds and opens the jar once, and getManifest reads
 * its manifest once. The attribute getters then read main attributes and cache them in static
 * fields. getVersions builds one line for the jar, one for this class and one per entry.
 * getVersion and main check a single name against the jar's entries and attach the shared revision
 * and creation time.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class ClassVersions
{
  /**
   * Set on the first call to getJarFile; every later call, including the entry scans, reuses this
   * same open jar.
   */
  private static JarFile jarFile = null;

  private static Manifest manifest = null;

  /**
   * Cached attribute values. Null means either not read yet or absent from the manifest, so an
   * absent attribute is looked up again on every call.
   */
  private static String svnRevision = null;
  private static String buildVersion = null;
  private static String svnUrl = null;
  private static String creationDate = null;

  private static JarFile getJarFile()
    throws URISyntaxException,
    IOException
  {
    if ( jarFile == null )
    {
      // Open the jar this class was loaded from.
      ProtectionDomain pDomain = ClassVersions.class.getProtectionDomain();
      CodeSource cSource = pDomain.getCodeSource();
      URL jarFileUrl = cSource.getLocation();
      // Going through URI lets File decode escaped characters such as %20 in the location. A
      // location that is a directory rather than a jar makes the JarFile constructor throw
      // IOException.
      URI jarFileUri = new URI(jarFileUrl.toString());
      jarFile = new JarFile(new File(jarFileUri));
    }

    return jarFile;
  }

  private static Manifest
  getManifest()
    throws URISyntaxException,
    IOException
  {
    if ( manifest == null )
    {
      JarFile jarFile = getJarFile();
      // Stays null when the jar has no manifest, so the null check above repeats the read on the
      // next call.
      manifest = jarFile.getManifest();
    }

    return manifest;
  }

  private static boolean
  findClass(String className)
    throws URISyntaxException,
    IOException
  {
    // Candidates are full entry paths like "pkg/Foo.class"; "Foo" becomes "Foo.class" and matches
    // the whole path or the part after a '/', so "pkg/BarFoo.class" is not a match.
    if ( ! className.endsWith(".class") )
      className = className + ".class";
    Set classNames = getClassNames();
    Iterator classNamesIterator = classNames.iterator();
    while ( classNamesIterator.hasNext() )
    {
      String candidateClassName = (String)classNamesIterator.next();
      if ( candidateClassName.equals(className) || candidateClassName.endsWith("/" + className) )
      {
        return true;
      }
    }
    return false;
  }

  private static String
  getAttr(String attrName)
    throws URISyntaxException,
    IOException
  {
    // Attributes.getValue matches names case-insensitively and returns null when the attribute is
    // missing.
    return getManifest().getMainAttributes().getValue(attrName);
  }

  private static String
  getSvnRevision()
    throws IOException,URISyntaxException
  {
    if ( svnRevision == null )
    {
      svnRevision = getAttr("Revision");
    }
    return svnRevision;
  }

  private static String
  getBuildVersion()
    throws IOException,URISyntaxException
  {
    if ( buildVersion == null )
    {
      buildVersion = getAttr("Build-version");
    }
    return buildVersion;
  }

  private static String
  getSvnUrl()
    throws IOException,URISyntaxException
  {
    if ( svnUrl == null )
    {
      svnUrl = getAttr("Subversion-url");
    }
    return svnUrl;
  }

  private static String
  getCreationDate()
    throws IOException,URISyntaxException
  {
    if ( creationDate == null )
    {
      creationDate = getAttr("Creation-Time");
    }
    return creationDate;
  }

  private static String
  getSvnRevision(String className)
    throws URISyntaxException,
    IOException
  {
    // For example, "Foo" becomes "Foo <Revision> <Creation-Time>" when found, and "<Foo not
    // found>" otherwise.
    boolean classFound = findClass(className);
    if ( ! classFound )
      return "<"+className+" not found>";
    else
      return
        className + " " +
        getSvnRevision() + " " +
        getCreationDate();
  }

  private static Set
  getClassNames()
    throws URISyntaxException,
    IOException
  {
    // Jar file names
    Set classNames = new HashSet();

    // Entries include directories and resources such as META-INF/MANIFEST.MF, not only classes,
    // and all of them go into the set.
    JarFile ourJarFile = getJarFile();

    // Populate the result set.
    for ( Enumeration jarEntries = ourJarFile.entries(); jarEntries.hasMoreElements(); )
    {
      JarEntry jarEntry = (JarEntry)jarEntries.nextElement();
      classNames.add(jarEntry.getName());
    }

    return classNames;
  }

  public static String[]
  getVersions()
    throws IOException,
    URISyntaxException
  {
    List lines = new ArrayList();

    // Read once here so every line below shows the same revision and time.
    String svnRevision = getSvnRevision();
    String creationDate = getCreationDate();

    StringBuffer lineBuf = new StringBuffer();
    lineBuf.append("JarVersion. = ");
    lineBuf.append(getBuildVersion());
    lineBuf.append(" ");
    lineBuf.append(creationDate);
    lines.add(lineBuf.toString());
    // One buffer is reused, so it must be emptied before each new line.
    lineBuf.delete(0,lineBuf.length());

    lineBuf.append("ClassVersions. Release ");
    lineBuf.append(svnRevision);
    lineBuf.append(" ");
    lineBuf.append(creationDate);
    lines.add(lineBuf.toString());

    Set classNames = getClassNames();
    Iterator classNamesIterator = classNames.iterator();
    while ( classNamesIterator.hasNext() )
    {
      String className = (String)classNamesIterator.next();
      // Names containing '$' (nested classes) are skipped; directories and other non-class entries
      // are still listed.
      if ( className.indexOf('$') == -1 )
      {
        lineBuf.delete(0,lineBuf.length());
        lineBuf.append(className);
        lineBuf.append(" ");
        lineBuf.append(svnRevision);
        lineBuf.append(" ");
        lineBuf.append(creationDate);
        lines.add(lineBuf.toString());
      } // if()
    } // while()

    // The first two lines are fixed, but the per-entry lines follow HashSet iteration order, which
    // is unspecified.
    String[] stringArray = new String[lines.size()];
    return (String[])lines.toArray(stringArray);
  } // getVersions()

  public static String
  getVersion(String className)
  {
    StringBuffer buf = new StringBuffer();
    try
    {
      // Catching Throwable turns any failure into "Exception: ..." text, so callers always get a
      // string back.
      buf.append(getSvnRevision(className));
    } // try()
    catch (Throwable t)
    {
      buf.append("Exception: "+t);
    }
    return buf.toString();
  } // getVersion(String)

  public static void
  main(String[] args)
    throws URISyntaxException,
    IOException
  {
    // This is printed before the argument is examined and shows "null" when the manifest lacks the
    // attribute.
    String svnUrl = getSvnUrl();
    System.out.println("Subversion " + svnUrl);

    String className = args[0];
    String version = null;
    // The name "JarVersion" is handled specially and prints the build version instead of searching
    // for a class.
    if ( className != null && className.equals("JarVersion") )
    {
      version =
        "JarVersion = " +
        getBuildVersion() + " " + getCreationDate();
    }
    else
    {
      version = getSvnRevision(className);
    }

    System.out.println(className + " version = " + version);
  } // main(String[])

} // class ClassVersions
