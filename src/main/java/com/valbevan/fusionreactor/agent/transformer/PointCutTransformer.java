/*
 * Rewrites class bytes at load or redefinition time, weaving in the registered pointcuts that
 * claim a class. The constructor fills a PointCuts registry with built-in pointcuts, user-defined
 * ones parsed from properties, and optionally the annotation pointcut. It also compiles the
 * class-name exclusion regexes once. For each class, transform skips null names, excluded class
 * loaders and regex classes, then picks the matching pointcuts and runs the class through a
 * ClassNode and PointCutClassAdapter into an ASM ClassWriter. Frame handling depends on a system
 * property and the class file version, and a second pass recomputes all frames if the first one
 * throws.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.exceptions.PointCutException;
import com.valbevan.fusionreactor.agent.pointcuts.CFHTTPEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionApplicationFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionExceptionFilterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionFunctionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLineNumberPerformancePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionLinePerformancePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionMonitoringServicePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionNamedLockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionQueryOfQueriesPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionScopedLockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ColdFusionTagExtNetEndTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.DriverConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.DriverManagerConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.FilterChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.HTTPClient4ExecuteMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.HTTPClientExecuteMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.HibernateSessionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.JRunInvokerChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.JerseyClientPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.LockPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.MacromediaJDBCMethodLogPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.MongoDBCollectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.NOPPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.NewDriverConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.NewFilterChainPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.RailoFunctionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.ServletPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionAnnotationPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodEnterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionOnMethodExitPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.UserDefinedTransactionPointCut;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassWriter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PointCutTransformer implements ClassFileTransformer
{
	PointCuts pointCuts;
	Properties agentTransformerProperties;
	/**
	 * Each pattern must match the whole slash-separated internal name: "java/(.*)" matches
	 * "java/lang/String" but not "org/java/X".
	 */
	List<Pattern> classExclusionPatterns;
	/**
	 * Classes from these loaders, or from their descendant loaders, are never transformed; the
	 * list starts empty and grows only through addExcludedClassLoader.
	 */
	List<ClassLoader> classLoaderExclusions;

	public PointCutTransformer(Properties agentTransformerProperties)
	{

		this.agentTransformerProperties = agentTransformerProperties;
		pointCuts = new PointCuts(agentTransformerProperties);

		classExclusionPatterns = createClassExclusions(agentTransformerProperties);

		classLoaderExclusions = new ArrayList<ClassLoader>();

		pointCuts.addActive(new FilterChainPointCut());
		pointCuts.addActive(new NewFilterChainPointCut());
		pointCuts.addActive(new ConnectionPointCut());
		pointCuts.addActive(new LockPointCut());
		pointCuts.addActive(new DriverConnectionPointCut());
		pointCuts.addActive(new NewDriverConnectionPointCut());
		pointCuts.addActive(new DriverManagerConnectionPointCut());

		pointCuts.addActive(new ColdFusionLinePerformancePointCut());
		pointCuts.addActive(new ColdFusionLineNumberPerformancePointCut());
		pointCuts.addActive(new ColdFusionApplicationFilterPointCut());
		pointCuts.addActive(new ColdFusionExceptionFilterPointCut());
		pointCuts.addActive(new ColdFusionMonitoringServicePointCut());
		pointCuts.addActive(new ColdFusionNamedLockPointCut());
		pointCuts.addActive(new ColdFusionScopedLockPointCut());
		pointCuts.addActive(new ColdFusionQueryOfQueriesPointCut());
		pointCuts.addActive(new ColdFusionFunctionPointCut());
		pointCuts.addActive(new CFHTTPEndTagPointCut());
		pointCuts.addActive(new ColdFusionTagExtNetEndTagPointCut());

		pointCuts.addActive(new HTTPClientExecuteMethodPointCut());
		pointCuts.addActive(new HTTPClient4ExecuteMethodPointCut());
		pointCuts.addActive(new HibernateSessionPointCut());
		pointCuts.addActive(new JRunInvokerChainPointCut());
		pointCuts.addActive(new MongoDBCollectionPointCut());

		pointCuts.addActive(new MacromediaJDBCMethodLogPointCut());

		pointCuts.addActive(new NOPPointCut());

		pointCuts.addActive(new ServletPointCut());
		pointCuts.addActive(new RailoFunctionPointCut());
		pointCuts.addActive(new JerseyClientPointCut());

		pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("transactionpointcuts"), false));
		pointCuts.addAllActive(createUserDefinedPointCuts(agentTransformerProperties.getProperty("trackedtransactionpointcuts"), true));

		// Enabled only when the annotations property equals "true", ignoring case; any other value
		// or a missing key leaves it out.
		if (agentTransformerProperties.containsKey("annotations") && ((String) agentTransformerProperties.get("annotations")).equalsIgnoreCase("true"))
		{
			pointCuts.addActive(new TransactionAnnotationPointCut());
		}
	}

	/**
	 * Splits the property on "::" and collects the pointcuts each definition yields; a null value
	 * gives an empty list. If one definition throws, the warning is printed and the loop stops
	 * there, so earlier definitions are kept and later ones are dropped.
	 */
	private Collection<? extends IPointCut> createUserDefinedPointCuts(String pointCutDefinitions, boolean tracked)
	{
		ArrayList<IPointCut> userDefinedPointCuts = new ArrayList<IPointCut>();
		try
		{
			if (pointCutDefinitions != null)
			{

				String[] regexPointCuts = pointCutDefinitions.split("::");

				for (String regexPointCut : regexPointCuts)
				{
					for (IPointCut pointCut : createUserDefinedPointCut(regexPointCut, tracked))
					{
						userDefinedPointCuts.add(pointCut);
					}
				}
			}

		}
		catch (Exception e)
		{
			System.out.println("Warning: FusionReactor Agent failed to add a User Defined PointCut");
			e.printStackTrace();
		}
		return userDefinedPointCuts;
	}

	/**
	 * Splits on "@" with limit 5, so trailing empty parts count: "a@b@" gives three parts. Three
	 * parts make one transaction pointcut. Four parts make an enter pointcut from parts 0, 1 and 3
	 * and an exit pointcut from parts 0 and 2 that is linked to it. Any other count, such as "a@b"
	 * or five parts, throws PointCutException.
	 */
	private IPointCut[] createUserDefinedPointCut(String regexPointCut, boolean tracked) throws Exception
	{
		String[] regexPointCutParts = regexPointCut.split("@", 5);
		if (regexPointCutParts.length == 3)
		{
			return new IPointCut[] { new UserDefinedTransactionPointCut(regexPointCutParts[0], regexPointCutParts[1], regexPointCutParts[2], tracked) };
		}
		else if (regexPointCutParts.length == 4)
		{
			UserDefinedTransactionOnMethodEnterPointCut onMethodEnterPointCut = new UserDefinedTransactionOnMethodEnterPointCut(regexPointCutParts[0], regexPointCutParts[1],
					regexPointCutParts[3], tracked);
			UserDefinedTransactionOnMethodExitPointCut onMethodExitPointCut = new UserDefinedTransactionOnMethodExitPointCut(regexPointCutParts[0], regexPointCutParts[2],
					onMethodEnterPointCut);
			return new IPointCut[] { onMethodEnterPointCut, onMethodExitPointCut };
		}
		else
		{
			throw new PointCutException("Invalid PointCut Definition");
		}

	}

	private List<Pattern> createClassExclusions(Properties agentTransformerProperties)
	{
		ArrayList<Pattern> classExclusionPattern = new ArrayList<Pattern>();
		// The defaults apply when defaultclassexclusions is missing or is "true" (case ignored);
		// any other value drops them.
		if (!agentTransformerProperties.containsKey("defaultclassexclusions") ||
				((String) agentTransformerProperties.get("defaultclassexclusions")).equalsIgnoreCase("true"))
		{
			classExclusionPattern.add(Pattern.compile("java/(.*)"));
			classExclusionPattern.add(Pattern.compile("sun/(.*)"));
			classExclusionPattern.add(Pattern.compile("com/valbevan/fusionreactor/(.*)"));
			classExclusionPattern.add(Pattern.compile("com/valbevan/apm/(.*)"));
			classExclusionPattern.add(Pattern.compile("javax/servlet/(.*)"));
			classExclusionPattern.add(Pattern.compile("macromedia/jdbc/(.*)/BaseDriver"));
		}

		if (agentTransformerProperties.containsKey("excludeclasses"))
		{
			try
			{
				// excludeclasses is a comma-separated list of regexes; an invalid one ends the
				// loop, keeping the patterns compiled before it and printing the error.
				String[] classExclusions = ((String) agentTransformerProperties.get("excludeclasses")).split(",");
				for (int i = 0; i < classExclusions.length; i++)
				{
					Pattern p = Pattern.compile(classExclusions[i]);
					classExclusionPattern.add(p);
				}
			}
			catch (Exception e)
			{
				System.err.println("FusionReactor Class Transformer Class Exclusion Pattern error " + e.getMessage());
			}

		}
		return classExclusionPattern;
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
	{
		try
		{
			if (className == null)
			{
				return null;
			}

			// check class loader exclusions
			if (excludedClassLoader(loader))
			{
				return null;
			}

			// skip classes the transformer itself depends on
			if (transformerRequiredClass(className))
			{
				return null;
			}

			// Parsing the header is enough for matching; the full tree is built only when at least
			// one pointcut matches.
			ClassReader cr = new ClassReader(classfileBuffer);
			IPointCut[] matchingClassPointCuts = matchingClassPointCuts(className, cr, pointCuts.toList(), classExclusionPatterns);

			if (matchingClassPointCuts.length == 0)
			{
				return null;
			}

			ClassNode cn = new ClassNode();
			// With frcomputeframes set, existing frames are dropped because the writer will
			// recompute them; otherwise they are expanded so the adapter sees them in full.
			cr.accept(cn, System.getProperty("frcomputeframes") != null ? ClassReader.SKIP_FRAMES : ClassReader.EXPAND_FRAMES);

			// COMPUTE_MAXS is used only when frcomputeframes is unset and the version is V1_1 or
			// at most V1_6; every other class gets COMPUTE_FRAMES, which relies on
			// getCommonSuperClass below.
			// The retry below writes with the same lookup.
			class CommonSuperClassWriter extends ClassWriter
			{
				CommonSuperClassWriter(int flags)
				{
					super(flags);
				}

				// Loads both types without initializing them, first through this transformer's
				// loader and, if either lookup fails, through the thread context loader. If that
				// fails too, it throws the marker RuntimeException that makes transform return
				// null. The result is type1 if it is a supertype of type2, type2 for the reverse,
				// Object if either is an interface, else the nearest superclass of type1
				// assignable from type2: java/util/ArrayList and java/util/LinkedList give
				// java/util/AbstractList.
				@Override
				protected String getCommonSuperClass(final String type1, final String type2)
				{

					ClassLoader classLoader = getClass().getClassLoader();
					Class<?> c, d;
					try
					{
						c = Class.forName(type1.replace('/', '.'), false, classLoader);
						d = Class.forName(type2.replace('/', '.'), false, classLoader);
					}
					catch(Throwable t)
					{
						classLoader = Thread.currentThread().getContextClassLoader();
						try
						{
							c = Class.forName(type1.replace('/', '.'), false, classLoader);
							d = Class.forName(type2.replace('/', '.'), false, classLoader);
						}
						catch(Throwable t2)
						{
							throw new RuntimeException("com.valbevan.fusionreactor.agent.transformer.PointCutTransformer.getCommonSuperClass", t2);
						}
						if (c.isAssignableFrom(d))
						{
							return type1;
						}
						if (d.isAssignableFrom(c))
						{
							return type2;
						}
						if (c.isInterface() || d.isInterface())
						{
							return "java/lang/Object";
						}
						else
						{
							do
							{
								c = c.getSuperclass();
							} while (!c.isAssignableFrom(d));
							return c.getName().replace('.', '/');
						}

					}
					if (c.isAssignableFrom(d))
					{
						return type1;
					}
					if (d.isAssignableFrom(c))
					{
						return type2;
					}
					if (c.isInterface() || d.isInterface())
					{
						return "java/lang/Object";
					}
					else
					{
						// The walk ends at Object at the latest, since Object is assignable from
						// any class.
						do
						{
							c = c.getSuperclass();
						} while (!c.isAssignableFrom(d));
						return c.getName().replace('.', '/');
					}

				}
			}
			ClassWriter cw = new CommonSuperClassWriter((System.getProperty("frcomputeframes") == null && (cn.version == Opcodes.V1_1 || cn.version <= Opcodes.V1_6)) ? ClassWriter.COMPUTE_MAXS : ClassWriter.COMPUTE_FRAMES);
			// The last flag is true exactly when the writer computes frames, the opposite of the
			// COMPUTE_MAXS case.
			PointCutClassAdapter pointCutClassAdapter = new PointCutClassAdapter(classBeingRedefined, loader, cr, cw, cn, className, matchingClassPointCuts,
					System.getProperty("frcomputeframes") != null || cn.version != Opcodes.V1_1 && cn.version > Opcodes.V1_6);
			try
			{
				cn.accept(pointCutClassAdapter);
			}
			catch (Throwable t)
			{
				// Any failure in the first pass, including a failed superclass lookup, triggers a
				// fresh parse that skips frames and a COMPUTE_FRAMES writer; a throw from this
				// retry goes to the outer handlers.
				cr = new ClassReader(classfileBuffer);
				cn = new ClassNode();
				cr.accept(cn, ClassReader.SKIP_FRAMES);

				cw = new CommonSuperClassWriter(ClassWriter.COMPUTE_FRAMES);
				pointCutClassAdapter = new PointCutClassAdapter(classBeingRedefined, loader, cr, cw, cn, className, matchingClassPointCuts, true);
				cn.accept(pointCutClassAdapter);
			}

			// A matching pointcut may still leave the class unchanged; then the original bytes are
			// kept.
			if (!(pointCutClassAdapter.isAdapted()))
			{
				return null;
			}

			saveClass(className, cw.toByteArray());
			return cw.toByteArray();
		}
		catch (RuntimeException re)
		{

			// Only the marker from getCommonSuperClass is swallowed, with a stack trace only when
			// _FR_DEBUG is set; any other RuntimeException is rethrown to the caller.
			if ("com.valbevan.fusionreactor.agent.transformer.PointCutTransformer.getCommonSuperClass".equals(re.getMessage()))
			{
				try
				{
					if(System.getProperty("_FR_DEBUG")!=null)
					{
						re.printStackTrace();
					}
					return null;
				}
				catch (Throwable e)
				{
					return null;
				}
			}
			throw re;
		}
		catch (Throwable t)
		{
			// Errors and checked exceptions are printed and the class is left unchanged; the inner
			// catch keeps a failure while printing from escaping.
			try
			{
				t.printStackTrace();
			}
			catch (Throwable e)
			{

			}
			return null;
		}
	}

	private boolean transformerRequiredClass(String className)
	{
		// Exclusion matching in transform uses Pattern and Matcher, so the regex package is
		// skipped even when no exclusion pattern covers it.
		if (className.startsWith("java/util/regex/"))
		{
			return true;
		}

		return false;
	}

	/**
	 * The first full match wins. If matching throws, the class is treated as excluded and a
	 * message is printed.
	 */
	private boolean excludedClass(String className, List<Pattern> classExclusionPatterns)
	{
		try
		{
			for (Pattern classExclusionPattern : classExclusionPatterns)
			{
				Matcher m = classExclusionPattern.matcher(className);
				if (m.matches())
				{
					return true;
				}
			}
			return false;
		}
		catch (Throwable t)
		{
			System.err.println("FusionReactor: A problem occurred while checking a class exclusion. The class " + className + " will be excluded from any FusionReactor pointcuts due to: " + t.toString());
			return true;
		}
	}

	/**
	 * Interfaces (ACC_INTERFACE) never get pointcuts. For other classes, an excluded name is
	 * still offered to a pointcut whose classIncludes accepts it, and the exclusion check is
	 * repeated for each candidate.
	 */
	private IPointCut[] matchingClassPointCuts(String className, ClassReader classReader, List<IPointCut> pointCutCandidates, List<Pattern> classExclusionPatterns)
	{
		ArrayList<IPointCut> matchingPointCuts = new ArrayList<IPointCut>();
		if ((classReader.getAccess() & Opcodes.ACC_INTERFACE) == 0)
		{
			for (IPointCut pointCut : pointCutCandidates)
			{
				// Omit classes matching exclude classes patterns unless the pointcut depends on these
				if (excludedClass(className, classExclusionPatterns) && !pointCut.classIncludes(className))
				{
					continue;
				}

				// let the pointcut decide whether the class matches
				if (pointCut.classMatches(className, classReader))
				{
					matchingPointCuts.add(pointCut);
				}
			}
		}
		return matchingPointCuts.toArray(new IPointCut[0]);
	}

	/**
	 * Writes to <dir>/<dotted name>.class only when fragentdispath is set, so com/x/Y becomes
	 * com.x.Y.class; IO errors are printed, not thrown.
	 */
	private void saveClass(String className, byte[] byteArray)
	{
		try
		{
			if (System.getProperty("fragentdispath") != null)
			{
				try (FileOutputStream fos = new FileOutputStream(System.getProperty("fragentdispath") + "/" + className.replace('/', '.') + ".class"))
				{
					fos.write(byteArray);
				}
			}
		}
		catch (IOException ie)
		{
			ie.printStackTrace();
		}
	}

	/**
	 * True if the loader or any ancestor is in the exclusion list; an empty list excludes nothing.
	 */
	private boolean excludedClassLoader(ClassLoader loader)
	{
		for (ClassLoader excludedClassLoader : classLoaderExclusions)
		{
			if (excludedClassLoader(loader, excludedClassLoader))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks up the parent chain recursively. A null loader is never excluded; this covers the
	 * bootstrap loader and the end of a chain whose top returns a null parent. A loader that is
	 * its own parent also ends the walk. With parent P excluded, its child C returns true on the
	 * second step.
	 */
	private boolean excludedClassLoader(ClassLoader loader, ClassLoader excludedClassLoader)
	{
		if (loader == null)
		{
			return false;
		}

		if (loader == excludedClassLoader)
		{
			return true;
		}

		// top class loader parent = self
		if (loader == loader.getParent())
		{
			return false;
		}

		return excludedClassLoader(loader.getParent(), excludedClassLoader);
	}

	public void addExcludedClassLoader(ClassLoader loader)
	{
		// Affects only classes transformed after this call.
		classLoaderExclusions.add(loader);
	}
}
