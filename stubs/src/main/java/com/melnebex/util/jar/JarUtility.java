package com.melnebex.util.jar;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for the utility library's JarUtility: checks that a class's own distribution can be
 * read (and, in a jar, that the class's entry reads and verifies), and reports a problem on
 * standard error. The class loads either way.
 */
public class JarUtility
{
	public static void checkVerbose(Class cls, String message)
	{
		try
		{
			CodeSource source = cls.getProtectionDomain().getCodeSource();
			if (source == null || source.getLocation() == null)
				throw new Exception("no code source for " + cls.getName());
			File file = new File(source.getLocation().toURI());
			if (!file.canRead())
				throw new Exception("cannot read " + file);
			if (file.isFile())
			{
				JarFile jar = new JarFile(file, true);
				try
				{
					JarEntry entry = jar.getJarEntry(cls.getName().replace('.', '/') + ".class");
					if (entry == null)
						throw new Exception(file + " does not hold " + cls.getName());
					InputStream in = jar.getInputStream(entry);
					byte[] buf = new byte[4096];
					while (in.read(buf) != -1);
					in.close();
				}
				finally
				{
					jar.close();
				}
			}
		}
		catch (Exception e)
		{
			System.err.println(message + ": " + e.getMessage());
		}
	}
}
